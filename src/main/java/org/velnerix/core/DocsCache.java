package org.velnerix.core;

import org.velnerix.book.Book2;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Documents already loaded from the database, by id.
 */
public class DocsCache {
    private static final Map<Long, Book2> docs = new ConcurrentHashMap<>();

    public static Book2 get(long docId) {
        return docs.get(docId);
    }

    public static void put(Book2 doc) {
        docs.put(doc.getId(), doc);
    }

    public static void remove(long docId) {
        docs.remove(docId);
    }

    public static void clear() {
        docs.clear();
    }
}
