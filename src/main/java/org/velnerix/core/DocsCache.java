/*
 * Keeps one process-wide map from document id to Book, shared by all threads through a
 * ConcurrentHashMap; an entry stays until it is removed or cleared.
 */
package org.velnerix.core;

import org.velnerix.book.Book;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Documents already loaded from the database, by id.
 */
public class DocsCache {
    private static final Map<Long, Book> docs = new ConcurrentHashMap<>();

    public static Book get(long docId) {
        return docs.get(docId);
    }

    public static void put(Book doc) {
        // A later put with the same id replaces the earlier Book.
        docs.put(doc.getId(), doc);
    }

    public static void remove(long docId) {
        docs.remove(docId);
    }

    public static void clear() {
        docs.clear();
    }
}
