/*
 * Carries the ids of documents added to or removed from the library and the source of the change.
 * It does not say which of the two happened.
 */
package org.velnerix.event;

import java.util.Set;

import org.velnerix.service.DocHashInfo;

/**
 * Posted when documents were added to or removed from the library; docIds may be null for
 * "unknown".
 */
public class LibraryChangedEvent {
    public final Set<Long> docIds;
    public final DocHashInfo.Source source;

    public LibraryChangedEvent(Set<Long> docIds, DocHashInfo.Source source) {
        this.docIds = docIds;
        this.source = source;
    }
}
