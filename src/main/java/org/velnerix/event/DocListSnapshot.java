/*
 * Immutable holder for one page of a grouped item list: title, category index, items, paging
 * offset and count, and sort direction.
 */
package org.velnerix.event;

import java.util.List;

import org.velnerix.book.PositionGroup;
import org.velnerix.book.PositionIndex;

public class DocListSnapshot {

    public DocListSnapshot(final String title, final PositionIndex category, final List<PositionGroup> items, final int offset, final int count, final boolean ascending) {
        this.title = title;
        this.category = category;
        // The caller's list reference is stored as given, so later changes to that list show here.
        this.items = items;
        this.offset = offset;
        this.count = count;
        this.ascending = ascending;
    }

    /**
     * Starts at offset 0 with ascending false.
     */
    public DocListSnapshot(final String title, final PositionIndex category, final List<PositionGroup> items, final int count) {
        this(title, category, items, 0, count, false);
    }

    /**
     * Copies every setting of an earlier snapshot and replaces only the items list.
     */
    public DocListSnapshot(final DocListSnapshot oldDocListSnapshot, final List<PositionGroup> items) {
        this(oldDocListSnapshot.title, oldDocListSnapshot.category, items, oldDocListSnapshot.offset, oldDocListSnapshot.count, oldDocListSnapshot.ascending);
    }

    public final int offset;
    public final int count;
    public final boolean ascending;
    public final String title;
    public final PositionIndex category;
    public final List<PositionGroup> items;
}
