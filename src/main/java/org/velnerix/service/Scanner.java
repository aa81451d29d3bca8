/*
 * Runs at most one library scan at a time on a background thread. rescan claims the scanning flag
 * atomically and posts a start event. run then collects candidate files from every scope and
 * imports them one by one; unless stopped, it updates the active flags, rebuilds the index when
 * something changed and hashes pending documents. Finally it releases the flag and posts an end
 * event saying whether the library changed. stop only sets a volatile flag that the walks and
 * loops check between steps, so a scan ends at the next check rather than at once.
 */
package org.velnerix.service;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.velnerix.HashWorker;
import org.velnerix.book.DocFormat;
import org.velnerix.core.DocsIndex;
import org.velnerix.event.ScanStateEvent;
import org.velnerix.migrate.Database;
import org.velnerix.pref.Prefs;
import org.velnerix.saf.SafEntry;
import org.velnerix.saf.SafFileSystem;
import org.velnerix.saf.SafTree;
import org.velnerix.saf.SafTrees;

import cyrenor.android.utils.L;
import cyrenor.android.utils.UiHandler;
import de.greenrobot.event.EventBus;

/**
 * Walks the scan scopes chosen in the settings, adds each document it finds to the library
 * (ImportWorker), marks documents whose files are gone as inactive (and found ones active again),
 * then hashes the new documents (HashWorker). Posts ScanStateEvent when a scan starts and ends.
 * Scopes: the usual book folders (scanAuto), whole storage volumes (scanOther), the chosen folders
 * (scanCustomDirs, Prefs.scanDirs), and the library's
 * own documents folder; Prefs.excludedDirs, hidden folders and app-private folders are skipped.
 * A chosen folder that cannot be listed by path is walked through its granted SAF tree.
 */
public class Scanner {
    static final L LOG = new L("Scanner");

    /**
     * Set by rescan and cleared only in run's finally block.
     */
    private static final AtomicBoolean scanning = new AtomicBoolean();
    /**
     * volatile so the worker thread sees a stop requested from another thread.
     */
    private static volatile boolean stopRequested;
    /**
     * Set when any scan starts, so start() triggers at most one automatic scan per process.
     */
    private static volatile boolean scannedOnce;

    public static boolean isScanning() {
        return scanning.get();
    }

    /** Starts a scan if automatic scanning is on and none has run since the app started. */
    public static void start() {
        if (Prefs.get().scanAuto && !scannedOnce) {
            rescan();
        }
    }

    /** Starts a scan now, unless one is running. */
    public static void rescan() {
        // compareAndSet makes the check and the claim a single step, so two callers racing here
        // start only one scan.
        if (!scanning.compareAndSet(false, true)) {
            return;
        }
        // A stop left over from an earlier scan must not end this one, so the flag is cleared
        // before the task is queued.
        stopRequested = false;
        scannedOnce = true;
        // false marks the start; the end event carries whether anything changed.
        EventBus.getDefault().post(new ScanStateEvent(false));
        UiHandler.runInBackground(Scanner::run);
    }

    /** Asks a running scan to end early. */
    public static void stop() {
        stopRequested = true;
    }

    private static void run() {
        boolean changed = false;
        try {
            final Prefs prefs = Prefs.get();
            final Set<String> excluded = new HashSet<>(prefs.excludedDirs);
            // visited is shared across all scopes, so a folder reachable from two roots, such as
            // Download under both the auto folders and a whole volume, is walked only once.
            final Set<String> visited = new HashSet<>();
            final List<File> found = new ArrayList<>();

            for (File root : scopes(prefs)) {
                if (stopRequested) {
                    break;
                }
                // A root that is not a folder, or whose listing is null, is tried through SAF
                // instead. A missing root with no granted tree yields nothing.
                if (root.isDirectory() && root.list() != null) {
                    walk(root, excluded, visited, found);
                } else {
                    walkSaf(root.getAbsolutePath(), excluded, visited, found);
                }
            }

            final DocHashInfo info = new DocHashInfo(DocHashInfo.Source.FILES_SCAN);
            // Records the files handed to import, for updateActive.
            final Set<String> paths = new HashSet<>();
            // The change test compares the docs row count before and after importing, so here only
            // newly added documents count as a change.
            final long before = countDocs();
            for (File file : found) {
                if (stopRequested) {
                    break;
                }
                paths.add(file.getAbsolutePath());
                try {
                    // Each file is imported on its own; an exception is logged and the scan moves
                    // on to the next file.
                    ImportWorker.importDocument(file, null, null, null, true, false, info);
                } catch (Exception e) {
                    LOG.warning("scan " + file + ": " + e);
                }
            }
            changed = countDocs() != before;

            // After a stop, the active update, index rebuild and hashing are all skipped, while
            // documents imported so far stay.
            if (!stopRequested) {
                changed |= updateActive(paths, excluded);
                if (changed) {
                    // The index is rebuilt only when documents were added or changed state.
                    // Hashing runs either way, and a positive count also marks the scan as
                    // changed.
                    DocsIndex.rebuild(false);
                }
                changed |= HashWorker.hashPending() > 0;
            }
        } catch (Throwable t) {
            // Any Throwable is reported here instead of escaping the worker. The finally block
            // then always frees the flag and posts the end event, so listeners never wait on a
            // scan that died.
            L.report(t);
        } finally {
            scanning.set(false);
            EventBus.getDefault().post(new ScanStateEvent(changed));
        }
    }

    private static List<File> scopes(Prefs prefs) {
        // The LinkedHashSet keeps scope order and drops duplicate paths, for example a custom
        // folder that is also Download.
        final Set<File> roots = new LinkedHashSet<>();
        if (prefs.scanAuto) {
            roots.add(LibraryPaths.getDefaultDir());
            roots.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS));
            roots.add(new File(Environment.getExternalStorageDirectory(), "Books"));
        }
        if (prefs.scanOther) {
            roots.addAll(LibraryPaths.getStorageDirs());
        }
        if (prefs.scanCustomDirs) {
            for (String dir : prefs.scanDirs) {
                roots.add(new File(dir));
            }
        }
        // The library's own documents folder is scanned whatever the settings.
        roots.add(LibraryPaths.getInternalDocsDir());
        return new ArrayList<>(roots);
    }

    private static boolean isExcluded(String path, Set<String> excluded) {
        for (String dir : excluded) {
            // Matches the folder itself or anything below it. The added slash keeps /sdcard/Books
            // from excluding /sdcard/Books2.
            if (path.equals(dir) || path.startsWith(dir.endsWith("/") ? dir : dir + "/")) {
                return true;
            }
        }
        return false;
    }

    private static boolean isDocument(File file) {
        final DocFormat format = DocFormat.fromFileName(file.getName());
        // An empty file is not a document, even with a supported extension.
        return format != null && format.supported && file.length() > 0;
    }

    private static void walk(File dir, Set<String> excluded, Set<String> visited, List<File> found) {
        final String path = dir.getAbsolutePath();
        // visited.add returns false for a path already seen, which ends the walk for that folder.
        if (stopRequested || isExcluded(path, excluded) || !visited.add(path)
                || path.contains("/Android/data") || path.contains("/Android/obb")) {
            return;
        }
        // listFiles returns null for a folder that cannot be read, and that folder is skipped.
        final File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            // Names starting with a dot are skipped, whether files or folders.
            if (child.getName().startsWith(".")) {
                continue;
            }
            if (child.isDirectory()) {
                walk(child, excluded, visited, found);
            } else if (isDocument(child) && !isExcluded(child.getAbsolutePath(), excluded)) {
                found.add(child);
            }
        }
    }

    /** Walks the part of a granted SAF tree at path, when a tree covers it. */
    private static void walkSaf(String path, Set<String> excluded, Set<String> visited, List<File> found) {
        // When no granted tree covers the path, the folder cannot be reached and is skipped.
        final SafTree tree = SafTrees.get().find(path);
        if (tree == null) {
            return;
        }
        final SafEntry entry = SafFileSystem.instance().find(null, path);
        if (entry != null) {
            walkSafEntry(entry, excluded, visited, found);
        }
    }

    private static void walkSafEntry(SafEntry dir, Set<String> excluded, Set<String> visited, List<File> found) {
        final String path = dir.getAbsolutePath();
        if (stopRequested || isExcluded(path, excluded) || !visited.add(path)) {
            return;
        }
        // Follows the same rules as walk, with folder children cast to SafEntry for the recursion.
        for (File child : SafFileSystem.instance().listFiles(dir)) {
            if (child.getName().startsWith(".")) {
                continue;
            }
            if (child.isDirectory()) {
                walkSafEntry((SafEntry) child, excluded, visited, found);
            } else if (isDocument(child) && !isExcluded(child.getAbsolutePath(), excluded)) {
                found.add(child);
            }
        }
    }

    private static long countDocs() {
        final SQLiteDatabase sql = Database.getInstance().getDatabase();
        return DatabaseUtils.queryNumEntries(sql, "docs");
    }

    /**
     * A document is active while one of its files exists (or was just found through SAF) outside
     * the excluded folders; returns true when any document changed state.
     */
    private static boolean updateActive(Set<String> foundPaths, Set<String> excluded) {
        final SQLiteDatabase sql = Database.getInstance().getDatabase();
        final List<Long> deactivate = new ArrayList<>();
        final List<Long> activate = new ArrayList<>();
        // Joins each document with all its file rows, ordered by doc_id so that one document's
        // files arrive together. Documents with no file rows are never visited and keep their
        // state.
        try (Cursor c = sql.rawQuery("SELECT d.doc_id, d.doc_active, f.file_path FROM docs d, files f"
                + " WHERE f.doc_id = d.doc_id ORDER BY d.doc_id", null)) {
            long docId = -1;
            boolean active = false;
            boolean exists = false;
            while (true) {
                // The loop runs one step past the last row, and a document is settled when the
                // doc_id changes or the cursor is exhausted. For example, with rows (5,1,a),
                // (5,1,b), (7,0,c), document 5 is settled on reaching the 7 row and document 7 at
                // the end.
                final boolean more = c.moveToNext();
                if (!more || c.getLong(0) != docId) {
                    // Only documents whose stored flag differs from the found state are queued, so
                    // an unchanged library returns false.
                    if (docId != -1 && active != exists) {
                        (exists ? activate : deactivate).add(docId);
                    }
                    if (!more) {
                        break;
                    }
                    docId = c.getLong(0);
                    active = c.getInt(1) == 1;
                    exists = false;
                }
                final String path = c.getString(2);
                // A file counts when it lies outside the exclusions and was either found in this
                // scan or exists on disk; one such file makes the document exist.
                exists |= !isExcluded(path, excluded) && (foundPaths.contains(path) || new File(path).exists());
            }
        }
        // The writes happen after the cursor is closed, so the query is never being read while
        // docs rows change.
        for (Long id : deactivate) {
            setActive(id, false);
        }
        for (Long id : activate) {
            setActive(id, true);
        }
        return !deactivate.isEmpty() || !activate.isEmpty();
    }

    private static void setActive(long docId, boolean active) {
        final ContentValues values = new ContentValues();
        values.put("doc_active", active ? 1 : 0);
        Database.getInstance().updateDocValues(docId, values, "docUpdateActive");
    }
}
