/*
 * Gives a PageView the book's bookmarks and marks for one engine page, matched by page number.
 * Each call scans the book's full lists again and builds new lists.
 */
package org.velnerix.read;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import org.velnerix.book.Book;
import org.velnerix.codec.position.BookPosition;
import org.velnerix.codec.position.NotePosition;
import org.velnerix.codec.position.PagePosition;

import cyrenor.android.utils.L;

/**
 * What a page holds besides its pixels: the book's page bookmarks and marks on it.
 */
public class PageContent {
    private final Book book;
    private final int number;

    PageContent(Book book, int number) {
        this.book = book;
        this.number = number;
    }

    /**
     * Returns a new list on each call, in the book's order; it is empty when no bookmark is on
     * this page.
     */
    public List<PagePosition> getPositions() {
        final List<PagePosition> out = new ArrayList<>();
        for (PagePosition p : book.pages) {
            if (p.page == number) {
                out.add(p);
            }
        }
        return out;
    }

    /** The book's marks (the library's notes table) on the page: all are cite bookmarks, those with a text notes too. */
    void applyMarks(PageView view) {
        final List<BookPosition> cites = new ArrayList<>();
        final List<NotePosition> notes = new ArrayList<>();
        for (BookPosition mark : book.marks) {
            if (mark.page != number) {
                continue;
            }
            // Added before the note check, so a mark whose JSON fails still stays a cite bookmark
            // and only loses its note.
            cites.add(mark);
            try {
                if (mark.text != null && !mark.text.isEmpty()) {
                    notes.add(new NotePosition(mark.toJson()));
                }
            } catch (JSONException e) {
                L.report(e);
            }
        }
        // The view's lists are replaced as a whole, and noteIcon follows whether any note was
        // found.
        view.citeBookmarks = cites;
        view.notes = notes;
        view.noteIcon = !notes.isEmpty();
    }
}
