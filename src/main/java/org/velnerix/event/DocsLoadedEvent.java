/*
 * Holds one page of a loaded list: its folders and docs plus the paging numbers, or the error that
 * stopped the load. The fields are final, but the lists they point to can still be changed.
 */
package org.velnerix.event;

import java.util.List;

import org.velnerix.book.Book;
import org.velnerix.book.LangInfo;

/**
 * The answer to a load request: requestId is the id the loader returned, offset the first doc's
 * index, total the number of docs the whole list holds (-1 when unknown). The lists are mutable.
 */
public class DocsLoadedEvent {
    public final int requestId;
    public final int offset;
    public final int total;
    public final List<LangInfo> folders;
    public final List<Book> docs;
    public final Throwable error;

    public DocsLoadedEvent(int requestId, int offset, int total, List<LangInfo> folders,
                           List<Book> docs, Throwable error) {
        this.requestId = requestId;
        this.offset = offset;
        this.total = total;
        this.folders = folders;
        this.docs = docs;
        this.error = error;
    }

    /**
     * Gives null for a page without docs; otherwise it gives the doc whose index in the whole list
     * is offset.
     */
    public Book getFirstDoc() {
        return docs.isEmpty() ? null : docs.get(0);
    }
}
