/*
 * Hands a chosen note to listeners without blocking the caller. setNoteId stores an id in a shared
 * volatile field, and request reads that id and loads the note on a background thread, delivering
 * the result as a NoteEvent on the default EventBus.
 */
package org.velnerix.service;

import de.greenrobot.event.EventBus;

import org.velnerix.event.NoteEvent;

import cyrenor.android.utils.UiHandler;

/**
 * Answers info requests on a worker thread with events on the default bus. Request 0 asks for the
 * note chosen last (setNoteId); the answer is a NoteEvent.
 */
public class InfoService {
    private static volatile long noteId;

    /**
     * Chooses the note that the next request answers with.
     */
    public static void setNoteId(long id) {
        noteId = id;
    }

    /**
     * Reads the chosen note from the database and posts it in a NoteEvent (with a null note when it
     * no longer exists). 0 is the only kind of request.
     */
    public static void request(int what) {
        // The id is copied before the task is queued. A setNoteId call made after this point
        // therefore does not change this answer.
        final long id = noteId;
        UiHandler.runInBackground(() -> EventBus.getDefault().post(new NoteEvent(NoteLoader.loadNote(id))));
    }
}
