/*
 * Immutable summary of an opened document, read from the JSON keys pages and toc; missing keys
 * give 0 pages and no toc, the same as EMPTY.
 */
package org.velnerix.codec.position;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What is known about a document's layout once it has been opened: page count and whether it has
 * a table of contents.
 */
public class Layout {
    /** A document not opened yet: nothing known. */
    public static final Layout EMPTY = new Layout(0, false);

    public final int pageCount;
    public final boolean hasToc;

    /**
     * Private, so outside code gets instances only through EMPTY or from JSON.
     */
    private Layout(int pageCount, boolean hasToc) {
        this.pageCount = pageCount;
        this.hasToc = hasToc;
    }

    public Layout(final JSONObject json) throws JSONException {
        pageCount = json.optInt("pages", 0);
        hasToc = json.optBoolean("toc", false);
    }
}
