package org.velnerix.service;

import de.greenrobot.event.EventBus;

import org.velnerix.book.Note;
import org.velnerix.event.NoteEvent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Answers info requests on a worker thread with events on the default bus. Request 0 asks for the
 * note chosen last (setNoteId); the answer is a NoteEvent.
 */
public class InfoService {
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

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
        final long id = noteId;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Note note = NoteLoader.loadNote(id);
                EventBus.getDefault().post(new NoteEvent(note));
            }
        });
    }
}
