/*
 * Holds one node of a table-of-contents tree: page is inherited from BasePosition, and each entry
 * points up to its parent, so a caller can walk from an entry up to its top-level ancestor.
 */
package org.velnerix.codec.position;

/**
 * One table-of-contents entry: title, depth (level) and the page it points at; parent is null for
 * a top-level entry.
 */
public class TocEntry extends BasePosition {
    public final String title;
    public int level;
    public TocEntry parent;

    public TocEntry(final String title, final int level, final int page, final TocEntry parent) {
        this.title = title;
        this.level = level;
        this.page = page;
        this.parent = parent;
    }
}
