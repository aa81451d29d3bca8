/*
 * Flattens position groups into one ordered list of ranges and a map from each range's start and
 * end keys, so a range can be found by list index or by key. addGroups appends to both, and count
 * caches the list size.
 */
package org.velnerix.book;

import org.velnerix.codec.position.PositionRange;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PositionIndex {
    private volatile List<PositionRange> pages = new ArrayList<>();
    private volatile Map<String, PositionRange> pagesByKey = new HashMap<>();

    private volatile int count = 0;

    /**
     * Gathers the distinct start and end pages over every range in the groups. A missing end of -1
     * is included, and the HashSet leaves the array order unspecified.
     */
    public static Integer[] collectIds(List<PositionGroup> positionGroups) {
        final Set<Integer> set = new HashSet<>();

        for (PositionGroup positionGroup : positionGroups) {
            for (PositionRange position : positionGroup.getPositions()) {
                set.add(position.startPage);
                set.add(position.endPage);
            }
        }

        return set.toArray(new Integer[set.size()]);
    }

    public void addGroups(final List<PositionGroup> positionGroups) {

        for (PositionGroup positionGroup : positionGroups) {
            for (PositionRange position : positionGroup.getPositions()) {
                pages.add(position);
                // A later range with the same key replaces the earlier one in the map, while the
                // list keeps both, so list and map can differ in size.
                pagesByKey.put(position.getStartKey(), position);
                // A range without an end page is indexed by its start key only
                if (position.endPage == -1) {
                    continue;
                }
                pagesByKey.put(position.getEndKey(), position);
            }
        }

        // This counts ranges, the pages that getPage indexes.
        count = pages.size();
    }

    public PositionRange findPage(final String ppi) {
        return pagesByKey.get(ppi);
    }

    /**
     * Same as collectIds, but over the ranges already added here.
     */
    public Integer[] getIds() {
        final Set<Integer> set = new HashSet<>();

        for (PositionRange position : pages) {
            set.add(position.startPage);
            set.add(position.endPage);
        }

        return set.toArray(new Integer[set.size()]);
    }

    public List<PositionRange> getPages() {
        return pages;
    }

    public PositionRange getPage(final int i) {
        return pages.get(i);
    }

    /**
     * Returns -1 when the range was never added; matching uses equals.
     */
    public int indexOfPage(final PositionRange page) {
        return pages.indexOf(page);
    }

    public int getCount() {
        return count;
    }
}
