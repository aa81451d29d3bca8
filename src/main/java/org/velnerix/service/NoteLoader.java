/*
 * Reads note rows joined with their books' titles and turns them into Note or BookEntry items.
 * loadRows runs the one query shared by listing and search, and wraps each row in a Row that holds
 * its parsed position, a non-null title and whether the note is on a word. Four comparators over
 * Row implement the sort orders, and loadNotes or searchNotes picks one and copies the sorted rows
 * into the caller's list. loadNote bypasses Row and reads a single note by id.
 */
package org.velnerix.service;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONException;
import org.json.JSONObject;
import org.velnerix.book.Book;
import org.velnerix.book.BookEntry;
import org.velnerix.book.MarkRow;
import org.velnerix.book.Note;
import org.velnerix.book.NoteGroup;
import org.velnerix.codec.position.BookPosition;
import org.velnerix.library.NoteSort;
import org.velnerix.migrate.Database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import cyrenor.android.utils.L;

/**
 * Reads notes from the notes table of the library database: the notes of a group in a sort order,
 * one note by id, and the notes whose text contains a query.
 */
public class NoteLoader {

    /** A note row with what the sort orders need. */
    private static class Row {
        final MarkRow mark;
        final BookPosition position;
        final String bookTitle;
        /** A note on a word (its position has an anchor, see NotePosition) rather than on a text. */
        final boolean wordNote;

        Row(MarkRow mark, String bookTitle) throws JSONException {
            this.mark = mark;
            // Parsing the position once per row keeps the comparators cheap. A malformed position
            // throws JSONException, and loadRows then drops the row.
            this.position = new BookPosition(mark);
            // A missing title becomes empty, so the case-insensitive comparison in BY_BOOK never
            // sees null.
            this.bookTitle = bookTitle == null ? "" : bookTitle;
            this.wordNote = new JSONObject(mark.position).has("anchor");
        }
    }

    private static final Comparator<Row> BY_TIME = new Comparator<Row>() {
        @Override
        public int compare(Row a, Row b) {
            // The arguments are reversed so that larger times come first.
            return Long.compare(b.mark.time, a.mark.time);
        }
    };

    private static final Comparator<Row> BY_POSITION = new Comparator<Row>() {
        @Override
        public int compare(Row a, Row b) {
            // Rows are grouped by document id first, so positions are only compared within one
            // document.
            if (a.mark.docId != b.mark.docId) {
                return Long.compare(a.mark.docId, b.mark.docId);
            }
            return a.position.compareTo(b.position);
        }
    };

    private static final Comparator<Row> BY_BOOK = new Comparator<Row>() {
        @Override
        public int compare(Row a, Row b) {
            // Titles compare ignoring case. Equal titles, including two different books with the
            // same title, fall back to document id and then position.
            final int byTitle = String.CASE_INSENSITIVE_ORDER.compare(a.bookTitle, b.bookTitle);
            return byTitle != 0 ? byTitle : BY_POSITION.compare(a, b);
        }
    };

    private static final Comparator<Row> BY_TYPE = new Comparator<Row>() {
        @Override
        public int compare(Row a, Row b) {
            if (a.wordNote != b.wordNote) {
                // Word notes sort before text notes, and within each kind the order is BY_TIME.
                return a.wordNote ? -1 : 1;
            }
            return BY_TIME.compare(a, b);
        }
    };

    /**
     * Adds the notes of the group (docId 0: of all books) to items in the given order: TIME newest
     * first, POSITION by place in each book, BOOK by book title and then place, TYPE word notes
     * first and then newest first. Returns how many were added.
     */
    public static int loadNotes(NoteGroup group, List<Note> items, NoteSort sort) {
        final List<Row> rows = loadRows(group);

        final Comparator<Row> order;
        if (sort == NoteSort.POSITION) {
            order = BY_POSITION;
        } else if (sort == NoteSort.BOOK) {
            order = BY_BOOK;
        } else if (sort == NoteSort.TYPE) {
            order = BY_TYPE;
        } else {
            // Any other value, including null, falls back to newest first.
            order = BY_TIME;
        }
        // Collections.sort is stable, so rows that are equal under the chosen order keep the
        // query's row order.
        Collections.sort(rows, order);

        for (Row row : rows) {
            // Only id, document and text reach the Note; position, time and title serve only the
            // sort.
            items.add(new Note(row.mark.id, row.mark.docId, row.mark.text));
        }
        return rows.size();
    }

    /** The group's notes that have a text, with their books' titles. */
    private static List<Row> loadRows(NoteGroup group) {
        final List<Row> rows = new ArrayList<>();
        // The inner join drops notes whose document row is missing, and note_text <> '' drops
        // empty texts. A NULL text also fails this comparison in SQL, so it is dropped as well.
        String sql = "SELECT n.*, d." + Database.COL_TITLE + " AS note_doc_title"
                + " FROM notes n JOIN docs d ON d.doc_id = n.doc_id WHERE n.note_text <> ''";
        String[] args = null;
        // docId 0 adds no filter, so the notes of every book are read.
        if (group.docId != 0) {
            sql += " AND n.doc_id = ?";
            args = new String[]{String.valueOf(group.docId)};
        }
        try (Cursor c = db().rawQuery(sql, args)) {
            // The alias keeps the book title apart from the notes columns that n.* brings in.
            final int titleIndex = c.getColumnIndex("note_doc_title");
            while (c.moveToNext()) {
                final MarkRow mark = new MarkRow(c);
                try {
                    rows.add(new Row(mark, c.getString(titleIndex)));
                } catch (JSONException e) {
                    L.logError(e);
                }
            }
        }
        return rows;
    }

    /**
     * The note with this id, or null when there is none.
     */
    public static Note loadNote(long id) {
        try (Cursor c = db().rawQuery("SELECT * FROM notes WHERE note_id = ?",
                new String[]{String.valueOf(id)})) {
            if (!c.moveToFirst()) {
                return null;
            }
            final MarkRow mark = new MarkRow(c);
            return new Note(mark.id, mark.docId, mark.text);
        }
    }

    /**
     * Adds the notes of the group (all notes when group is null) whose text contains the query,
     * ignoring case, newest first, as entries at their places: the book's title over the note.
     */
    public static void searchNotes(NoteGroup group, String query, List<BookEntry> items) {
        // A null group is read as group 0, meaning every book.
        final List<Row> rows = loadRows(group == null ? new NoteGroup(0) : group);
        Collections.sort(rows, BY_TIME);
        // Query and text are lower-cased with the same default locale, so the contains test
        // ignores case. An empty query matches every note that has a text.
        final Locale locale = Locale.getDefault();
        final String q = query.toLowerCase(locale);
        for (Row row : rows) {
            if (row.mark.text != null && row.mark.text.toLowerCase(locale).contains(q)) {
                // Each entry carries the book's uri and title, the note text, and the note's raw
                // position JSON.
                items.add(new BookEntry(row.mark.docId, Book.bookUri(row.mark.docId), row.bookTitle,
                        row.mark.text, row.mark.position));
            }
        }
    }

    private static SQLiteDatabase db() {
        return Database.getInstance().getDatabase();
    }
}
