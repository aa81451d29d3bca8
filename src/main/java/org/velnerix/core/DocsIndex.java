/*
 * Runs the database's language-index rebuild either inline or on a background thread. It exposes a
 * volatile flag that is true from the call until the rebuild ends, whether the rebuild succeeds or
 * throws.
 */
package org.velnerix.core;

import org.velnerix.migrate.Database;

import cyrenor.android.utils.L;
import cyrenor.android.utils.UiHandler;

/**
 * The language index of the library (which documents are in which language, and how many active
 * documents each language has), rebuilt from the documents' language fields.
 */
public class DocsIndex {
    private static volatile boolean rebuilding;

    public static boolean isRebuilding() {
        return rebuilding;
    }

    /**
     * Rebuilds on a background thread, or on the calling one when background is false.
     */
    public static void rebuild(boolean background) {
        // Set before the job is handed off, so isRebuilding already reads true when rebuild
        // returns in background mode.
        rebuilding = true;
        final Runnable job = () -> {
            try {
                Database.getInstance().rebuildLangIndex();
            } catch (Throwable t) {
                L.report(t);
            } finally {
                rebuilding = false;
            }
        };
        if (background) {
            UiHandler.runInBackground(job);
        } else {
            job.run();
        }
    }
}
