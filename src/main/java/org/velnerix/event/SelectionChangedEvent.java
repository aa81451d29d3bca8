/*
 * Snapshot of a list's selection state. The static post helper builds it and sends it on the
 * default EventBus in one step.
 */
package org.velnerix.event;

import java.util.List;
import java.util.Set;

import de.greenrobot.event.EventBus;

import org.velnerix.book.Book;
import org.velnerix.book.LangInfo;

/**
 * The current multi-selection of a list: the selected doc ids and folder paths, the location, the
 * loaded docs and folders, and whether the host's empty view is visible.
 */
public class SelectionChangedEvent {
    public final Set<Long> docIds;
    /**
     * Folders are identified by their path, documents by their id.
     */
    public final Set<String> paths;
    public final LangInfo current;
    public final List<Book> docs;
    public final List<LangInfo> folders;
    /**
     * Lets listeners such as the host's toolbar know whether the empty placeholder is showing.
     */
    public final boolean emptyVisible;

    public SelectionChangedEvent(Set<Long> docIds, Set<String> paths, LangInfo current,
                                 List<Book> docs, List<LangInfo> folders, boolean emptyVisible) {
        this.docIds = docIds;
        this.paths = paths;
        this.current = current;
        this.docs = docs;
        this.folders = folders;
        this.emptyVisible = emptyVisible;
    }

    /**
     * The collections are stored as passed, not copied, so later changes by the sender show
     * through in the posted event.
     */
    public static void post(Set<Long> docIds, Set<String> paths, LangInfo current,
                            List<Book> docs, List<LangInfo> folders, boolean emptyVisible) {
        EventBus.getDefault().post(new SelectionChangedEvent(docIds, paths, current, docs, folders,
                emptyVisible));
    }
}
