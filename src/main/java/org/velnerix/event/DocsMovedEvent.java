/*
 * Records a move: the moved docs and folders with their source and target locations. A listener
 * can move them back from to to from.
 */
package org.velnerix.event;

import java.util.List;

import org.velnerix.book.Book;
import org.velnerix.book.LangInfo;

/**
 * Posted after docs and folders were moved from one location to another, so the move can be undone.
 */
public class DocsMovedEvent {
    public final List<Book> docs;
    public final List<LangInfo> folders;
    public final LangInfo from;
    public final LangInfo to;

    public DocsMovedEvent(List<Book> docs, List<LangInfo> folders, LangInfo from, LangInfo to) {
        this.docs = docs;
        this.folders = folders;
        this.from = from;
        this.to = to;
    }
}
