/*
 * Turns a stored mark or a list entry into a sortable position: the superclass parses the JSON
 * text, then id, document, text and time are copied.
 */
package org.velnerix.codec.position;

import org.json.JSONException;
import org.json.JSONObject;
import org.velnerix.book.BookEntry;
import org.velnerix.book.MarkRow;

/**
 * A stored mark (citation or note) of a book, read from its row; ordered by place in the book.
 */
public class BookPosition extends CitationPosition implements Comparable<BookPosition> {
    private final long id;
    public final long docId;
    public final String text;
    public final long time;

    public BookPosition(final MarkRow row) throws JSONException {
        super(new JSONObject(row.position));
        this.id = row.id;
        this.docId = row.docId;
        this.text = row.text;
        this.time = row.time;
    }

    /**
     * The place a list entry points at; it has no mark id of its own.
     */
    public BookPosition(final BookEntry book) throws JSONException {
        // id and time are 0 here, so in a sort this comes before marks with positive ids at the
        // same spot.
        super(new JSONObject(book.position));
        this.id = 0;
        this.docId = book.docId;
        this.text = book.title;
        this.time = 0;
    }

    public long getId() {
        return id;
    }

    @Override
    public int compareTo(final BookPosition o) {
        // Orders by page, then y, then x, then id; e.g. two marks on page 3 at y 0.2 and 0.5 sort
        // 0.2 first, and marks at the same point fall back to id.
        if (page != o.page) {
            return Integer.compare(page, o.page);
        }
        if (y != o.y) {
            return Float.compare(y, o.y);
        }
        if (x != o.x) {
            return Float.compare(x, o.x);
        }
        return Long.compare(id, o.id);
    }
}
