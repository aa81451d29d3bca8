/*
 * Pairs a fixed set of string keys with a per-book map of positions. keys exposes the array as a
 * list view, and positionsFor reads the map under the instance lock.
 */
package org.velnerix.book;

import org.velnerix.codec.position.BasePosition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Something that holds positions in books (for example an open reader or a read-aloud session),
 * registered on a book under each of its keys.
 */
public class Handler {
    public static final Handler[] EMPTY = {};

    private final String[] keys;
    /**
     * Keyed by book id. It is read while holding this object's lock.
     */
    private final Map<Long, List<BasePosition>> positions = new HashMap<>();

    public Handler(String... keys) {
        this.keys = keys;
    }

    public Iterable<String> keys() {
        return Arrays.asList(keys);
    }

    /**
     * A copy of the positions held for the book; empty when there are none.
     */
    public synchronized Collection<? extends BasePosition> positionsFor(long bookId) {
        final List<BasePosition> list = positions.get(bookId);
        // Returns a new list either way, so callers may change it without touching the map.
        return list == null ? new ArrayList<BasePosition>() : new ArrayList<>(list);
    }
}
