/*
 * Splits a semicolon-separated string into PositionRange objects that share this group's id, size
 * and a reference back to this group, and keeps them in input order.
 */
package org.velnerix.book;

import org.velnerix.codec.position.PositionRange;

import java.util.ArrayList;
import java.util.List;

public class PositionGroup {
    public final String name;
    public final List<PositionRange> positions;

    public PositionGroup(final int groupId, final String all,
                         final int id, final int groupSize, final String name) {
        this.name = name;
        positions = new ArrayList<>();
        // String.split drops trailing empties, so "a;b;" gives two ranges, but an empty string
        // still gives one range built from "".
        final String[] ranges = all.split(";");
        for (int i = 0; i < ranges.length; i++) {
            positions.add(new PositionRange(groupId, ranges[i], id, groupSize, this));
        }
    }

    public List<PositionRange> getPositions() {
        return positions;
    }

    public int getFirstPage() {
        if (positions.isEmpty()) {
            return -1;
        }
        return positions.get(0).startPage;
    }

    /**
     * Throws on an empty list, unlike getFirstPage, which returns -1.
     */
    public PositionRange getFirstPosition() {
        return positions.get(0);
    }
}
