/*
 * Wraps one note row for syncing: its modification time and document id, plus a Book built from
 * the same cursor whose short title serves as the note's text. getTime reports the modification
 * time as the entry's sync time.
 */
package org.velnerix.book;

import android.database.Cursor;

import org.json.JSONException;

public class NoteItem extends SyncEntry {
    public final long modifiedTime;
    public final long docId;
    public final Book note;
    public final int kind;

    /**
     * The cursor must carry note_modified_time and doc_id as well as the columns Book reads.
     */
    public NoteItem(Cursor cursor, int kind) throws JSONException {
        super(4);
        this.modifiedTime = cursor.getLong(cursor.getColumnIndex("note_modified_time"));
        this.docId = cursor.getLong(cursor.getColumnIndex("doc_id"));
        this.note = new Book(docId, cursor, false);
        this.kind = kind;
    }

    @Override
    public long getDocId() {
        return docId;
    }

    @Override
    public long getTime() {
        return modifiedTime;
    }

    public String getText() {
        return note.getShortTitle();
    }
}
