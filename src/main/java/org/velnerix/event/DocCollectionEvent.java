/*
 * Message naming one document, one collection and the direction of the change. Its origin lets
 * listeners treat batch edits differently.
 */
package org.velnerix.event;

/**
 * Posted when a document is added to or removed from a collection; origin tells who did it.
 */
public class DocCollectionEvent {
    /**
     * LibrarySnackbarManager shows no snackbar for BATCH_EDIT.
     */
    public enum Origin {
        USER, BATCH_EDIT
    }

    public final long docId;
    public final long collectionId;
    public final boolean added;
    public final Origin origin;

    public DocCollectionEvent(long docId, long collectionId, boolean added, Origin origin) {
        this.docId = docId;
        this.collectionId = collectionId;
        this.added = added;
        this.origin = origin;
    }
}
