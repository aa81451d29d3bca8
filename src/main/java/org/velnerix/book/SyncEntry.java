/*
 * Base for uploadable items: type is fixed at construction, and subclasses supply the document id
 * and the change time.
 */
package org.velnerix.book;

/**
 * Something that cloud sync uploads; type says what (4 = a note).
 */
public abstract class SyncEntry {
    public final int type;

    public SyncEntry(int type) {
        this.type = type;
    }

    public abstract long getDocId();

    /**
     * When the entry last changed.
     */
    public abstract long getTime();
}
