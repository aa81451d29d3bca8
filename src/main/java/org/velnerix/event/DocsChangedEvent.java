/*
 * Message listing changed document ids. WorkDataTask posts it with request id 0, a one-element set
 * and the DOWNLOADER source after a successful sync task.
 */
package org.velnerix.event;

import java.util.Set;

import org.velnerix.service.DocHashInfo;

/**
 * Posted when documents changed; requestId is the id returned by the call that changed them (0
 * when none), docIds may be null for "unknown, reload all".
 */
public class DocsChangedEvent {
    public final int requestId;
    public final Set<Long> docIds;
    /**
     * Names the component that made the change, so listeners can react differently per source.
     */
    public final DocHashInfo.Source source;

    public DocsChangedEvent(int requestId, Set<Long> docIds, DocHashInfo.Source source) {
        this.requestId = requestId;
        this.docIds = docIds;
        this.source = source;
    }
}
