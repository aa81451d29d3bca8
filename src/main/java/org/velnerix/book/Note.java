/*
 * Immutable note text, keyed by its own id and the id of its document.
 */
package org.velnerix.book;

/**
 * The text of a note on a book.
 */
public class Note {
    /**
     * Unicode right-to-left mark that getRtlText prefixes; a null text stays null.
     */
    private static final char RLM = '\u200F';

    public final long id;
    public final long docId;
    public final String text;

    public Note(long id, long docId, String text) {
        this.id = id;
        this.docId = docId;
        this.text = text;
    }

    /**
     * The text starting with a right-to-left mark, so that it lays out right to left.
     */
    public String getRtlText() {
        return text == null ? null : RLM + text;
    }
}
