/*
 * Holds one notes-table row read from a Cursor. position is raw text that BookPosition parses as
 * JSON, and the fields are copied once and never change.
 */
package org.velnerix.book;

import android.database.Cursor;

/**
 * One row of the notes table: a marked piece of text (citation or note) of a document.
 */
public class MarkRow {
    public static final MarkRow[] EMPTY = {};

    public final long id;
    public final long docId;
    public final String position;
    public final String text;
    public final long time;

    public MarkRow(long id, long docId, String position, String text, long time) {
        this.id = id;
        this.docId = docId;
        this.position = position;
        this.text = text;
        this.time = time;
    }

    /**
     * The cursor must sit on a row that has all five named columns; this constructor neither moves
     * nor closes it.
     */
    public MarkRow(Cursor c) {
        this(c.getLong(c.getColumnIndex("note_id")),
                c.getLong(c.getColumnIndex("doc_id")),
                c.getString(c.getColumnIndex("note_position")),
                c.getString(c.getColumnIndex("note_text")),
                c.getLong(c.getColumnIndex("note_modified_time")));
    }
}
