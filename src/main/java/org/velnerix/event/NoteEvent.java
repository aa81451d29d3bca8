/*
 * Wraps one Note sent as the reply; subscribers must handle a null note.
 */
package org.velnerix.event;

import org.velnerix.book.Note;

/**
 * InfoService's answer to a request: the note asked for, or null when there is none.
 */
public class NoteEvent {
    public final Note note;

    public NoteEvent(Note note) {
        this.note = note;
    }
}
