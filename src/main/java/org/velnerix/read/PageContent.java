package org.velnerix.read;

import java.util.ArrayList;
import java.util.List;

import org.velnerix.book.Book2;
import org.velnerix.codec.position.PagePosition;

/**
 * What a page holds besides its pixels: the book's page bookmarks on it.
 */
public class PageContent {
    private final Book2 book;
    private final int number;

    PageContent(Book2 book, int number) {
        this.book = book;
        this.number = number;
    }

    public List<PagePosition> getPositions() {
        final List<PagePosition> out = new ArrayList<>();
        for (PagePosition p : book.pages) {
            if (p.page == number) {
                out.add(p);
            }
        }
        return out;
    }
}
