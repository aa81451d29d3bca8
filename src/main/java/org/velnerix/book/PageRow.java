/*
 * Holds one bookmarks-table row read from a Cursor. position is JSON text that PagePosition
 * parses, and all fields are final.
 */
package org.velnerix.book;

import android.database.Cursor;

/**
 * One row of the bookmarks table: a page bookmark of a document.
 */
public class PageRow {
    public static final PageRow[] EMPTY = {};

    public final long id;
    public final long docId;
    public final String position;
    public final long time;

    public PageRow(long id, long docId, String position, long time) {
        this.id = id;
        this.docId = docId;
        this.position = position;
        this.time = time;
    }

    /**
     * Reads by column name, so the cursor must be on a row that has all four columns.
     */
    public PageRow(Cursor c) {
        this(c.getLong(c.getColumnIndex("bookmark_id")),
                c.getLong(c.getColumnIndex("doc_id")),
                c.getString(c.getColumnIndex("bookmark_position")),
                c.getLong(c.getColumnIndex("bookmark_time")));
    }
}
