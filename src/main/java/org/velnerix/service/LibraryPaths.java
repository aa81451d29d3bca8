/*
 * Builds the File locations the library uses, starting from the application context. These are
 * named subfolders of the app's files and cache directories, public shared-storage folders, and
 * the roots of mounted storage volumes. Each getter makes a new File on every call and creates
 * nothing on disk, so the app's own folders exist only once init has run.
 */
package org.velnerix.service;

import android.content.Context;
import android.os.Environment;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import cyrenor.android.utils.CyrenorUtils;

/**
 * The library's folders. App data: books (cached copies, per id), formats (converted copies, per
 * id), sync, fonts, covers and imported documents; caches: document structures and downloads.
 * Shared storage: the storage volumes, the root and the default (Download) folder. init() creates
 * the app's own folders at start-up.
 */
public class LibraryPaths {

    /**
     * All app paths hang off CyrenorUtils.context, which must be set before any getter here is
     * called.
     */
    private static Context ctx() {
        return CyrenorUtils.context;
    }

    /** Creates the app's folders; called once at start-up. */
    public static void init() {
        for (File dir : new File[]{getBooksDir(), getFormatsDir(), getSyncDir(), getFontsDir(),
                getCoversDir(), getInternalDocsDir(), getCacheDir(), getDownloadDir()}) {
            // mkdirs returns false both for an existing folder and for a failure. The result is
            // not checked, so a folder that already exists is simply left as it is.
            dir.mkdirs();
        }
    }

    /** Marks a cached file as just used. */
    public static void touch(File file) {
        file.setLastModified(System.currentTimeMillis());
    }

    public static File getBooksDir() {
        return new File(ctx().getFilesDir(), "books");
    }

    public static File getFormatsDir() {
        return new File(ctx().getFilesDir(), "formats");
    }

    public static File getSyncDir() {
        return new File(ctx().getFilesDir(), "sync");
    }

    public static File getFontsDir() {
        return new File(ctx().getFilesDir(), "fonts");
    }

    /** Cover images taken from the documents, one file per document id. */
    public static File getCoversDir() {
        return new File(ctx().getFilesDir(), "covers");
    }

    public static File getCoverImage(long docId) {
        // The document id is the file name; for example, id 42 gives covers/42.png.
        return new File(getCoversDir(), docId + ".png");
    }

    /** Documents kept by the app itself (imported copies). */
    public static File getInternalDocsDir() {
        return new File(ctx().getFilesDir(), "docs");
    }

    /** Cached document structures; the system may clear it. */
    public static File getCacheDir() {
        return new File(ctx().getCacheDir(), "docs");
    }

    public static File getDownloadDir() {
        return new File(ctx().getCacheDir(), "download");
    }

    /** The shared Download folder (the DOWNLOADS list). */
    public static File getDefaultDir() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }

    public static String getRootPath() {
        return "/";
    }

    /** The primary shared storage and every other mounted volume's root. */
    public static List<File> getStorageDirs() {
        final List<File> dirs = new ArrayList<>();
        // The primary shared storage always comes first in the list.
        dirs.add(Environment.getExternalStorageDirectory());
        // ContextCompat gives the app's external files folder on each volume, and an entry can be
        // null for a volume that is not available.
        for (File appDir : ContextCompat.getExternalFilesDirs(ctx(), null)) {
            if (appDir == null) {
                continue;
            }
            final String path = appDir.getAbsolutePath();
            // The volume root is the part of the path before /Android/data/. For example,
            // /storage/sdcard1/Android/data/<package>/files gives /storage/sdcard1.
            final int cut = path.indexOf("/Android/data/");
            // A path that lacks /Android/data/, or starts with it, yields no root and is skipped.
            if (cut <= 0) {
                continue;
            }
            final File volume = new File(path.substring(0, cut));
            // File.equals compares paths, so the primary volume is not added a second time when
            // its app folder maps back to the same root.
            if (!dirs.contains(volume)) {
                dirs.add(volume);
            }
        }
        return dirs;
    }
}
