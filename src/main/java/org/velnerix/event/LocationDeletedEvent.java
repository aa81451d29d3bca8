/*
 * Keeps the deleted location together with the ids of its documents and its child locations, so a
 * listener can rebuild it.
 */
package org.velnerix.event;

import java.util.List;

import org.velnerix.book.LangInfo;

/**
 * Posted when a location was deleted; docs and children hold what it contained, so it can be
 * restored.
 */
public class LocationDeletedEvent {
    public final LangInfo location;
    public final List<Long> docs;
    public final List<LangInfo> children;

    public LocationDeletedEvent(LangInfo location, List<Long> docs, List<LangInfo> children) {
        this.location = location;
        this.docs = docs;
        this.children = children;
    }
}
