/*
 * Lists the deleted document ids together with a request id and a source, so a listener can match
 * the deletion to the call it made.
 */
package org.velnerix.event;

import java.util.Set;

import org.velnerix.service.DocHashInfo;

/**
 * Posted when documents were deleted; requestId is the id returned by the deleting call.
 */
public class DocsDeletedEvent {
    public final int requestId;
    public final Set<Long> docIds;
    public final DocHashInfo.Source source;

    public DocsDeletedEvent(int requestId, Set<Long> docIds, DocHashInfo.Source source) {
        this.requestId = requestId;
        this.docIds = docIds;
        this.source = source;
    }
}
