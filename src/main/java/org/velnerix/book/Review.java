/*
 * Holds one reviews-table row, built directly or from a Cursor positioned on a row with the five
 * review columns, and formats its time for display.
 */
package org.velnerix.book;

import android.database.Cursor;

import java.text.DateFormat;
import java.util.Date;

/**
 * A user's review of a book: star rating, text and time; one row of the reviews table.
 */
public class Review {
    public static final Review[] EMPTY = {};

    public final long id;
    public final long docId;
    /**
     * Star value exactly as stored in the row, read with getFloat.
     */
    public final float rating;
    public final String text;
    public final long time;
    private volatile Book doc;

    public Review(long id, long docId, float rating, String text, long time) {
        this.id = id;
        this.docId = docId;
        this.rating = rating;
        this.text = text;
        this.time = time;
    }

    public Review(Cursor c) {
        this(c.getLong(c.getColumnIndex("review_id")),
                c.getLong(c.getColumnIndex("doc_id")),
                c.getFloat(c.getColumnIndex("review_rating")),
                c.getString(c.getColumnIndex("review_text")),
                c.getLong(c.getColumnIndex("review_time")));
    }

    /**
     * Binds the review to the book it belongs to.
     */
    public void attachTo(Book book) {
        this.doc = book;
    }

    public CharSequence getDateText() {
        // Date reads time as epoch milliseconds; the medium date style and the default locale
        // decide the text, so it varies by device setting.
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(time));
    }
}
