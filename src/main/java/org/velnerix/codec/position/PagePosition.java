/*
 * Parses a bookmark row's JSON position and adds its id, document and time so bookmarks can be
 * sorted.
 */
package org.velnerix.codec.position;

import org.json.JSONException;
import org.json.JSONObject;
import org.velnerix.book.PageRow;

/**
 * A stored page bookmark, read from its row; ordered by place in the book.
 */
public class PagePosition extends BasePosition implements Comparable<PagePosition> {
    private final long id;
    public final long docId;
    public final long time;

    public PagePosition(final PageRow row) throws JSONException {
        super(new JSONObject(row.position));
        this.id = row.id;
        this.docId = row.docId;
        this.time = row.time;
    }

    public long getId() {
        return id;
    }

    @Override
    public int compareTo(final PagePosition o) {
        // Orders by page, then y, then id, and x is not compared; e.g. two bookmarks on page 5 at
        // y 0.1 and 0.7 sort 0.1 first.
        if (page != o.page) {
            return Integer.compare(page, o.page);
        }
        if (y != o.y) {
            return Float.compare(y, o.y);
        }
        return Long.compare(id, o.id);
    }
}
