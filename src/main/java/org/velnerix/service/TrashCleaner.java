/*
 * Removes every trashed document (deleted time above zero) from the database in one transaction,
 * then drops each one from DocsCache, deletes its cover file, and finally posts a deletion event
 * and a trash-changed event. The running flag is set for the whole pass so other code can ask
 * isRunning while it works. It is cleared in a finally block even when a step throws.
 */
package org.velnerix.service;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.velnerix.core.DocsCache;
import org.velnerix.event.DocsDeletedEvent;
import org.velnerix.event.TrashChangedEvent;
import org.velnerix.migrate.Database;

/**
 * Empties the library's trash: documents with a deleted time leave the database with their
 * related rows and their cover image (their files on storage are not touched).
 */
public class TrashCleaner {
    /**
     * volatile, so a read on another thread sees the value the worker thread writes.
     */
    private static volatile boolean running;

    public static boolean isRunning() {
        return running;
    }

    /** Runs on the calling (background) thread. */
    static void empty() {
        running = true;
        final Set<Long> ids = new HashSet<>();
        try {
            final SQLiteDatabase sql = Database.getInstance().getDatabase();
            final List<Long> trashed = new ArrayList<>();
            // The ids are read into a list and the cursor is closed before the transaction starts,
            // so deletion never walks a live cursor over the table it deletes from.
            try (Cursor c = sql.rawQuery("SELECT doc_id FROM docs WHERE " + Database.COL_DELETED_TIME + " > 0", null)) {
                while (c.moveToNext()) {
                    trashed.add(c.getLong(0));
                }
            }
            sql.beginTransaction();
            try {
                for (Long docId : trashed) {
                    final String[] arg = {String.valueOf(docId)};
                    // docs comes last, so each document's related rows go before the document row
                    // itself.
                    for (String table : new String[]{"files", "chapters", "sections", "tags", "bookmarks",
                            "notes", "reviews", "docs_to_langs", "links", "tasks", "aliases", "docs"}) {
                        sql.delete(table, "doc_id = ?", arg);
                    }
                    ids.add(docId);
                }
                // If any delete throws, this line is skipped and endTransaction rolls back every
                // row; the exception then leaves the method, so no cover is deleted and no event
                // is posted.
                sql.setTransactionSuccessful();
            } finally {
                sql.endTransaction();
            }
            // The cache and cover files are touched only after the commit, so a rolled-back pass
            // never leaves a kept document without its cover.
            for (Long docId : ids) {
                DocsCache.remove(docId);
                LibraryPaths.getCoverImage(docId).delete();
            }
        } finally {
            running = false;
        }
        // Posted after running is cleared; an empty trash still posts both events, with an empty
        // id set.
        DocsLoader.post(new DocsDeletedEvent(0, ids, DocHashInfo.Source.UNSPECIFIED));
        DocsLoader.post(new TrashChangedEvent());
    }
}
