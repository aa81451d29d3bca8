/*
 * Holds the app's one SAF file system in a volatile static, so other threads see the instance that
 * init() sets. init() must run first: until then instance() returns null, and callers such as
 * SafStorage and SafHelper check for that. refresh() does nothing before init(); afterwards it
 * runs updateCaches on a background thread.
 */
package org.velnerix.saf;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import cyrenor.android.utils.L;
import cyrenor.android.utils.UiHandler;

/**
 * A file system over the Storage Access Framework. One instance serves the app (SafFileSystemImpl,
 * registered by init() at start-up); its caches are rebuilt off the main thread by refresh().
 */
public abstract class SafFileSystem {
    static final L LOG = new L("SafFileSystem");

    private static volatile SafFileSystem instance;

    public static SafFileSystem instance() {
        return instance;
    }

    /** Registers SafFileSystemImpl as the instance and rebuilds its caches in the background. */
    public static void init() {
        instance = new SafFileSystemImpl();
        refresh();
    }

    /** Rebuilds the caches from the persisted grants on a background thread. */
    public static void refresh() {
        // Read once into a local, so the null check and the call use the same instance even if
        // init() runs again in between.
        final SafFileSystem fs = instance;
        if (fs != null) {
            UiHandler.runInBackground(fs::updateCaches);
        }
    }

    public abstract String[] readText(SafEntry entry) throws IOException;

    public abstract boolean isReadable(SafEntry entry);

    public abstract boolean delete(SafEntry entry);

    /** The entry for a document uri, or for a path under a granted tree; null when not found. */
    public abstract SafEntry find(Uri uri, String path);

    /** A detached raw descriptor that the caller must close, or -1. */
    public abstract int getFd(SafEntry entry);

    public abstract FileInputStream openInputStream(SafEntry entry) throws IOException;

    public abstract File[] listFiles(SafEntry entry);

    /** Takes the persistable grant of a picked folder or file and returns its entry. */
    public abstract SafEntry fromIntent(Intent data) throws FileNotFoundException;

    public abstract SafEntry rename(SafEntry entry, String newName) throws IOException;

    protected abstract void updateCaches();
}
