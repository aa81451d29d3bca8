/*
 * A Set whose elements are the keys of a ConcurrentHashMap mapped to one shared marker value, so
 * each operation has that map's concurrency behaviour and a null element throws
 * NullPointerException.
 */
package org.velnerix.util;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class ConcurrentHashSet<E> extends AbstractSet<E> implements Set<E> {
    private static final Object PRESENT = new Object();
    private final ConcurrentMap<E, Object> map;

    public ConcurrentHashSet() {
        map = new ConcurrentHashMap<E, Object>();
    }

    @Override
    public boolean add(E o) {
        // put returns the previous value, null only for a new key, so a duplicate add returns
        // false.
        return map.put(o, PRESENT) == null;
    }

    @Override
    public void clear() {
        map.clear();
    }

    @Override
    public boolean contains(Object o) {
        return map.containsKey(o);
    }

    @Override
    public boolean isEmpty() {
        return map.isEmpty();
    }

    @Override
    public Iterator<E> iterator() {
        // The key-set iterator is weakly consistent, and its remove deletes from the map.
        return map.keySet().iterator();
    }

    @Override
    public boolean remove(Object o) {
        return (map.remove(o) == PRESENT);
    }

    @Override
    public int size() {
        return map.size();
    }
}
