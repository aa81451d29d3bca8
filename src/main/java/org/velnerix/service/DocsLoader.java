/*
 * Queues every load and edit on the single LIBRARY thread; answers come as EventBus events, not
 * return values. loadPage runs query, which turns a place's mode into a SQL filter over live
 * documents or into a list of sub-places. It loads each match through Database.findDocById,
 * applies the DocFilters, cuts a page for DOCS lists and posts DocsLoadedEvent. Edits such as
 * deleteAll and undoMove change the tables, drop the touched ids from DocsCache and post
 * DocsChangedEvent.
 */
package org.velnerix.service;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.velnerix.book.Book;
import org.velnerix.book.DocFile;
import org.velnerix.book.LangInfo;
import org.velnerix.book.Review;
import org.velnerix.codec.position.BookPosition;
import org.velnerix.codec.position.PagePosition;
import org.velnerix.core.DocsCache;
import org.velnerix.event.DocsChangedEvent;
import org.velnerix.event.DocsLoadedEvent;
import org.velnerix.event.DocsMovedEvent;
import org.velnerix.exception.DirAccessDenied;
import org.velnerix.exception.ZipAccessDenied;
import org.velnerix.exception.ZipFileIsDirectory;
import org.velnerix.library.DocFilter;
import org.velnerix.library.SortOrder;
import org.velnerix.migrate.Database;

import cyrenor.android.utils.L;
import de.greenrobot.event.EventBus;

/**
 * Loads the library's lists in the background. Each call returns a request id; the answer comes
 * as DocsLoadedEvent with that id (folders: the list's sub-places; docs: its documents; total: the
 * number of documents in the whole list). Only DOCS lists are paged; the others come whole.
 * Authors are the names in the author line, subjects the sections, series the chapters,
 * collections the tags, folders the directories of the documents' files.
 */
public class DocsLoader {
    /**
     * The minimum number of documents that load asks for.
     */
    public static final int PAGE = 100;
    /** The library's loads and edits run one after another, so a list loaded after an edit sees it. */
    static final ExecutorService LIBRARY = Executors.newSingleThreadExecutor();
    /**
     * Starts at 1 and only grows, so request ids are unique within the process.
     */
    private static final AtomicInteger nextId = new AtomicInteger(1);

    static int nextRequestId() {
        return nextId.getAndIncrement();
    }

    public static int load(LangInfo place, SortOrder sort, DocFilter[] filters, int count) {
        // Always from the first row, with at least PAGE rows: a count of 30 loads 100, a count of
        // 250 loads 250.
        return loadPage(place, sort, filters, 0, Math.max(count, PAGE));
    }

    public static int loadPage(final LangInfo place, final SortOrder sort, final DocFilter[] filters,
                               final int offset, final int limit) {
        // The id is taken on the caller's thread and returned before the load runs, so the caller
        // can match the later event.
        final int id = nextRequestId();
        LIBRARY.execute(() -> {
            try {
                final List<LangInfo> folders = new ArrayList<>();
                // The whole list is always queried; paging only trims what is posted.
                final List<Book> all = query(place, sort, filters, folders);
                final boolean paged = place.getMode() == LangInfo.Mode.DOCS;
                // Bounds are clamped to the size: with 250 documents, offset 200 and limit 100
                // give rows 200 to 249; offset 300 gives an empty page.
                final List<Book> page = paged
                        ? new ArrayList<>(all.subList(Math.min(offset, all.size()), Math.min(offset + limit, all.size())))
                        : all;
                // The total is the full list size, and non-paged lists report offset 0; sub-places
                // go only with the first page, so later pages don't repeat them.
                post(new DocsLoadedEvent(id, paged ? offset : 0, all.size(),
                        offset == 0 || !paged ? folders : new ArrayList<>(), page, null));
            } catch (Throwable t) {
                L.report(t);
                // A failed load still answers its id, with empty lists, total 0 and the error.
                post(new DocsLoadedEvent(id, offset, 0, new ArrayList<>(), new ArrayList<>(), t));
            }
        });
        return id;
    }

    /** Loads the list again from the database, fresh for the changed ids. */
    public static int reloadDocs(LangInfo place, SortOrder sort, Set<Long> ids, List<Book> docs) {
        // With no filters, the reloaded list is unfiltered.
        return reloadDocsFiltered(place, sort, new DocFilter[0], ids, docs);
    }

    public static int reloadDocsFiltered(final LangInfo place, final SortOrder sort, final DocFilter[] filters,
                                         final Set<Long> ids, final List<Book> docs) {
        for (Long docId : ids) {
            // Drops the changed ids from DocsCache before loading, so findDocById reads them
            // again.
            DocsCache.remove(docId);
        }
        // Reloading as many documents as are shown, and at least PAGE, keeps the visible range
        // filled after the reload.
        return load(place, sort, filters, docs.size());
    }

    /** Clears every annotation of the list's kind (or empties the trash); filters narrow the docs. */
    public static void deleteAll(final LangInfo.Mode mode, final DocFilter[] filters) {
        LIBRARY.execute(() -> {
            try {
                // The trash is emptied by TrashCleaner, and this branch posts no DocsChangedEvent.
                if (mode == LangInfo.Mode.TRASH) {
                    TrashCleaner.empty();
                    return;
                }
                // Gets every document of the kind, across all files, narrowed by the filters; only
                // these documents are touched.
                final List<Book> docs = query(new LangInfo(mode, null, (File) null), null, filters,
                        new ArrayList<>());
                final Set<Long> ids = new HashSet<>();
                final SQLiteDatabase sql = Database.getInstance().getDatabase();
                for (Book doc : docs) {
                    final String[] arg = {String.valueOf(doc.getId())};
                    ids.add(doc.getId());
                    if (mode == LangInfo.Mode.BOOKMARKS) {
                        sql.delete("bookmarks", "doc_id = ?", arg);
                    } else if (mode == LangInfo.Mode.CITATIONS) {
                        // Citations are marks whose text is NULL or empty.
                        sql.delete("notes", "doc_id = ? AND (note_text IS NULL OR note_text = '')", arg);
                    } else if (mode == LangInfo.Mode.NOTES) {
                        // In SQL a NULL text fails "<> ''", so this deletes only notes that have
                        // text.
                        sql.delete("notes", "doc_id = ? AND note_text <> ''", arg);
                    } else if (mode == LangInfo.Mode.REVIEWS) {
                        sql.delete("reviews", "doc_id = ?", arg);
                    }
                    DocsCache.remove(doc.getId());
                }
                // Posted even when nothing matched, with an empty id set.
                post(new DocsChangedEvent(0, ids, DocHashInfo.Source.UNSPECIFIED));
            } catch (Throwable t) {
                // A failure is only reported; no event tells the caller.
                L.report(t);
            }
        });
    }

    /** Moves the documents' files and the folders back to where they were before the move. */
    public static void undoMove(final DocsMovedEvent event) {
        LIBRARY.execute(() -> {
            // event.from is where the items were and event.to where they were moved; every step
            // goes from to back to from.
            final String from = event.from.getPath();
            final String to = event.to.getPath();
            final SQLiteDatabase sql = Database.getInstance().getDatabase();
            final Set<Long> ids = new HashSet<>();
            for (LangInfo folder : event.folders) {
                // Each folder is expected under to with its original name and goes back to its
                // recorded path.
                moveFolder(sql, new File(to, new File(folder.getPath()).getName()), new File(folder.getPath()));
            }
            for (Book doc : event.docs) {
                for (DocFile file : doc.getFiles()) {
                    final String name = new File(file.getPath()).getName();
                    // Only the file's name is kept, so every file of the document returns directly
                    // into from.
                    moveFile(sql, new File(to, name), new File(from, name));
                }
                ids.add(doc.getId());
                DocsCache.remove(doc.getId());
            }
            post(new DocsChangedEvent(0, ids, DocHashInfo.Source.UNSPECIFIED));
        });
    }

    /** Renames a folder and points the stored paths of the files below it at the new place. */
    static void moveFolder(SQLiteDatabase sql, File folder, File moved) {
        // The table changes only if the rename succeeded; a failed rename leaves both disk and
        // table as they were.
        if (folder.renameTo(moved)) {
            // Example: moving "/a/b" back to "/x/b" rewrites "/a/b/c.pdf" as "/x/b" + substr(path,
            // 5) = "/x/b/c.pdf"; the "/%" pattern leaves "/a/bc/d.pdf" alone.
            sql.execSQL("UPDATE files SET file_path = ? || substr(file_path, ?) WHERE file_path LIKE ? ESCAPE '\\'",
                    new Object[]{moved.getPath(), folder.getPath().length() + 1, like(folder.getPath()) + "/%"});
        }
    }

    /** Renames a document's file and its stored path. */
    static void moveFile(SQLiteDatabase sql, File file, File moved) {
        if (file.renameTo(moved)) {
            // Matches the exact stored path, so no other file's row changes.
            sql.execSQL("UPDATE files SET file_path = ? WHERE file_path = ?", new Object[]{moved.getPath(), file.getPath()});
        }
    }

    static void post(Object event) {
        // Every answer and change notice of this class goes out through the default EventBus.
        EventBus.getDefault().post(event);
    }

    /** Escapes LIKE wildcards; used with ESCAPE '\'. */
    static String like(String s) {
        // The backslash is escaped first so the escapes added for % and _ are not doubled: "50%_a"
        // becomes "50\%\_a".
        return s.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    }

    private static String orderBy(SortOrder sort) {
        // A null order sorts by title.
        if (sort == null) {
            sort = SortOrder.NAME;
        }
        switch (sort) {
            case AUTHOR:
                // NOCASE sorts "apple" and "Apple" together; the title orders documents with equal
                // author lines.
                return " ORDER BY d." + Database.COL_AUTHOR_LINE + " COLLATE NOCASE, d." + Database.COL_TITLE + " COLLATE NOCASE";
            case FORMAT:
                return " ORDER BY d." + Database.COL_FORMAT + ", d." + Database.COL_TITLE + " COLLATE NOCASE";
            case READ_TIME:
                // Most recently read first.
                return " ORDER BY d." + Database.COL_LAST_READ + " DESC";
            case ADD_TIME:
                return " ORDER BY d." + Database.COL_CREATED_TIME + " DESC";
            default:
                return " ORDER BY d." + Database.COL_TITLE + " COLLATE NOCASE";
        }
    }

    /**
     * The documents of the list, in order and filtered; the list's sub-places go to folders.
     */
    static List<Book> query(LangInfo place, SortOrder sort, DocFilter[] filters, List<LangInfo> folders)
            throws Exception {
        // Live means active and not in the trash; every document list except the excluded
        // documents, the trash and annotations is limited to it.
        final String live = "d.doc_active = 1 AND d." + Database.COL_DELETED_TIME + " = 0";
        final String name = place.getName();
        final String path = place.getPath();
        final LangInfo.Mode mode = place.getMode();
        String where = null;
        String order = orderBy(sort);
        String[] args = null;

        switch (mode) {
            case ALL:
            case DOCS:
                // The excluded documents are the inactive ones that Database.countExcludedDocs counts.
                where = place.equals(LangInfo.EXCLUDED)
                        ? "d.doc_active = 0 AND d." + Database.COL_DELETED_TIME + " = 0" : live;
                break;
            case RECENT:
                where = live + " AND d." + Database.COL_LAST_READ + " > 0";
                order = " ORDER BY d." + Database.COL_LAST_READ + " DESC";
                break;
            case DOWNLOADS:
                where = live + " AND EXISTS (SELECT 1 FROM files f WHERE f.doc_id = d.doc_id"
                        + " AND f.file_path LIKE ? ESCAPE '\\')";
                // Matches any file below the folder, at any depth; a place without a path uses the
                // default download folder.
                args = new String[]{like(path != null ? path : LibraryPaths.getDefaultDir().getPath()) + "/%"};
                break;
            case AUTHOR:
                where = live + " AND instr(', ' || d." + Database.COL_AUTHOR_LINE + " || ', ', ', ' || ? || ', ') > 0";
                args = new String[]{name};
                break;
            case SUBJECT:
                where = live + " AND EXISTS (SELECT 1 FROM sections s WHERE s.doc_id = d.doc_id AND s.section_name = ?)";
                args = new String[]{name};
                break;
            case SERIES:
                where = live + " AND EXISTS (SELECT 1 FROM chapters c WHERE c.doc_id = d.doc_id AND c.chapter_name = ?)";
                // Orders by the lowest chapter number the document has, overriding the sort
                // choice.
                order = " ORDER BY (SELECT MIN(c.chapter_number) FROM chapters c WHERE c.doc_id = d.doc_id)";
                args = new String[]{name};
                break;
            case COLLECTION:
                where = live + " AND EXISTS (SELECT 1 FROM tags t WHERE t.doc_id = d.doc_id AND t.tag_name = ?)";
                args = new String[]{name};
                break;
            case FOLDER:
            case SUBFOLDER:
            case DIR:
                where = live + " AND EXISTS (SELECT 1 FROM files f WHERE f.doc_id = d.doc_id AND f.file_entry IS NULL"
                        + " AND f.file_path LIKE ? ESCAPE '\\' AND instr(substr(f.file_path, ?), '/') = 0)";
                // The second argument is where the file name starts. For "/a/b" (length 4), substr
                // from 6 turns "/a/b/c.pdf" into "c.pdf", with no '/', and "/a/b/d/e.pdf" into
                // "d/e.pdf", which is left out; so only files directly in the folder match.
                args = new String[]{like(path) + "/%", String.valueOf(path.length() + 2)};
                if (mode == LangInfo.Mode.DIR) {
                    // Only DIR lists read the disk for subdirectories; FOLDER and SUBFOLDER lists
                    // get no sub-places here.
                    listDir(place, folders);
                }
                break;
            case ARCHIVE:
                final File zip = new File(path);
                if (zip.isDirectory()) {
                    // Both checks run before any query; their exceptions reach the caller through
                    // loadPage's error event.
                    throw new ZipFileIsDirectory();
                }
                if (!zip.canRead()) {
                    throw new ZipAccessDenied();
                }
                where = live + " AND EXISTS (SELECT 1 FROM files f WHERE f.doc_id = d.doc_id AND f.file_path = ?"
                        + " AND f.file_entry IS NOT NULL)";
                // Archive members are stored under the archive's own path with a non-null entry.
                args = new String[]{path};
                break;
            case SHELF:
                where = live + " AND d." + Database.COL_PINNED_TIME + " > 0";
                // Newest pin first, overriding the sort choice.
                order = " ORDER BY d." + Database.COL_PINNED_TIME + " DESC";
                break;
            case SEARCH:
                // In Authors or Subjects the entries whose name holds the query are listed too.
                if (place.getRoot().getMode().isAny(LangInfo.Mode.AUTHORS, LangInfo.Mode.SUBJECTS)) {
                    // The root query fills folders with the root's named entries; matching is a
                    // case-insensitive substring, so "an" keeps "Ann" and "Joan".
                    query(place.getRoot(), null, null, folders);
                    folders.removeIf(e -> !e.getName().toLowerCase().contains(name.toLowerCase()));
                }
                where = live + " AND (d." + Database.COL_TITLE + " LIKE ? ESCAPE '\\' OR d."
                        + Database.COL_AUTHOR_LINE + " LIKE ? ESCAPE '\\')";
                // The query's own % and _ are escaped, so they match literally.
                args = new String[]{"%" + like(name) + "%", "%" + like(name) + "%"};
                break;
            case TRASH:
                where = "d." + Database.COL_DELETED_TIME + " > 0";
                order = " ORDER BY d." + Database.COL_DELETED_TIME + " DESC";
                break;
            case AUTHORS:
                namedFolders(LangInfo.Mode.AUTHOR, place, authorCounts(), folders);
                // Named-entry lists have no documents of their own, only sub-places.
                return new ArrayList<>();
            case SUBJECTS:
                // Counts each live document once per section name, in name order.
                namedFolders(LangInfo.Mode.SUBJECT, place, counts("SELECT s.section_name, COUNT(DISTINCT s.doc_id)"
                        + " FROM sections s, docs d WHERE s.doc_id = d.doc_id AND " + live
                        + " GROUP BY s.section_name ORDER BY s.section_name COLLATE NOCASE"), folders);
                return new ArrayList<>();
            case COLLECTIONS:
                namedFolders(LangInfo.Mode.COLLECTION, place, counts("SELECT t.tag_name, COUNT(DISTINCT t.doc_id)"
                        + " FROM tags t, docs d WHERE t.doc_id = d.doc_id AND " + live
                        + " GROUP BY t.tag_name ORDER BY t.tag_name COLLATE NOCASE"), folders);
                return new ArrayList<>();
            case FOLDERS:
                folderList(place, live, folders);
                return new ArrayList<>();
            case STORAGE:
                for (File dir : LibraryPaths.getStorageDirs()) {
                    // One entry per storage directory, then the internal documents folder last.
                    folders.add(new LangInfo(LangInfo.ItemKind.STORAGE, place, dir));
                }
                folders.add(new LangInfo(LangInfo.ItemKind.INTERNAL, place, LibraryPaths.getInternalDocsDir()));
                return new ArrayList<>();
            case BOOKMARKS:
            case CITATIONS:
            case NOTES:
            case REVIEWS:
                // Annotation lists return one document per annotation and skip the live filter;
                // only trashed documents are left out.
                return annotations(mode, path, filters);
            default:
                // Any other mode lists nothing.
                return new ArrayList<>();
        }

        final List<Long> ids = new ArrayList<>();
        // The ids are read first; the documents are loaded after the cursor closes.
        try (Cursor c = Database.getInstance().getDatabase().rawQuery(
                "SELECT d.doc_id FROM docs d WHERE " + where + order, args)) {
            while (c.moveToNext()) {
                ids.add(c.getLong(0));
            }
        }
        final List<Book> docs = new ArrayList<>();
        for (Long id : ids) {
            final Book b = Database.getInstance().findDocById(id, true);
            // A document that can't be loaded is skipped, so the list can be shorter than the
            // number of matched ids.
            if (b != null) {
                docs.add(b);
            }
        }
        // Filtering happens after loading, so the total in DocsLoadedEvent counts the filtered
        // list.
        return filters == null ? docs : DocFilter.filter(docs, filters);
    }

    private static void listDir(LangInfo place, List<LangInfo> folders) throws DirAccessDenied {
        // listFiles gives null when the path is not a readable directory, which becomes
        // DirAccessDenied.
        final File[] children = new File(place.getPath()).listFiles();
        if (children == null) {
            throw new DirAccessDenied();
        }
        final List<File> dirs = new ArrayList<>();
        for (File child : children) {
            // Names starting with "." are skipped, and plain files never become sub-places.
            if (child.isDirectory() && !child.getName().startsWith(".")) {
                dirs.add(child);
            }
        }
        Collections.sort(dirs, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        for (File dir : dirs) {
            folders.add(new LangInfo(LangInfo.Mode.DIR, place, dir));
        }
    }

    private static Map<String, Integer> counts(String sql) {
        // LinkedHashMap keeps the SQL ORDER BY sequence for the entries built from it.
        final Map<String, Integer> counts = new LinkedHashMap<>();
        try (Cursor c = Database.getInstance().getDatabase().rawQuery(sql, null)) {
            while (c.moveToNext()) {
                counts.put(c.getString(0), c.getInt(1));
            }
        }
        return counts;
    }

    /** Each name in the author lines of live documents, with its number of documents. */
    private static Map<String, Integer> authorCounts() {
        // Case-insensitive keys merge "ann" and "Ann" into one entry under the spelling met first,
        // and put the entries in name order.
        final Map<String, Integer> counts = new java.util.TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        try (Cursor c = Database.getInstance().getDatabase().rawQuery("SELECT d." + Database.COL_AUTHOR_LINE
                + " FROM docs d WHERE d.doc_active = 1 AND d." + Database.COL_DELETED_TIME + " = 0 AND d."
                + Database.COL_AUTHOR_LINE + " IS NOT NULL", null)) {
            while (c.moveToNext()) {
                // Authors are separated by ", ": "Ann, Bob" adds one to each; blank pieces are
                // skipped.
                for (String author : c.getString(0).split(", ")) {
                    final String a = author.trim();
                    if (!a.isEmpty()) {
                        counts.put(a, counts.containsKey(a) ? counts.get(a) + 1 : 1);
                    }
                }
            }
        }
        return counts;
    }

    private static void namedFolders(LangInfo.Mode childMode, LangInfo parent, Map<String, Integer> counts,
                                     List<LangInfo> folders) {
        final Set<String> favorites = new HashSet<>();
        try (Cursor c = Database.getInstance().getDatabase().rawQuery(
                "SELECT favorite_name FROM favorites WHERE favorite_mode = ?", new String[]{childMode.name()})) {
            while (c.moveToNext()) {
                favorites.add(c.getString(0));
            }
        }
        for (Map.Entry<String, Integer> e : counts.entrySet()) {
            final LangInfo entry = new LangInfo(childMode, parent, e.getKey());
            // The count set here is what InfoDialog.docsCount falls back to.
            final LangInfo item = LangInfo.favorite(entry, favorites.contains(entry.getName()));
            item.setDocsCount(e.getValue());
            folders.add(item);
        }
    }

    /** The directories holding files of live documents, with their number of documents. */
    private static void folderList(LangInfo parent, String live, List<LangInfo> folders) {
        // Each directory maps to a set of ids, so a document with two files in one directory
        // counts once.
        final Map<String, Set<Long>> dirs = new java.util.TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        try (Cursor c = Database.getInstance().getDatabase().rawQuery("SELECT f.file_path, d.doc_id FROM files f,"
                + " docs d WHERE f.doc_id = d.doc_id AND f.file_entry IS NULL AND " + live, null)) {
            while (c.moveToNext()) {
                // A path with no parent directory is not listed.
                final String dir = new File(c.getString(0)).getParent();
                if (dir != null) {
                    if (!dirs.containsKey(dir)) {
                        dirs.put(dir, new HashSet<>());
                    }
                    dirs.get(dir).add(c.getLong(1));
                }
            }
        }
        for (Map.Entry<String, Set<Long>> e : dirs.entrySet()) {
            // Directories come in case-insensitive name order.
            final LangInfo item = new LangInfo(LangInfo.Mode.FOLDER, parent, new File(e.getKey()));
            item.setDocsCount(e.getValue().size());
            folders.add(item);
        }
    }

    /**
     * One row per annotation: the document holding only that bookmark, citation (a mark without
     * text), note (a mark with text) or review; newest first. A path limits it to the document
     * whose file is there.
     */
    private static List<Book> annotations(LangInfo.Mode mode, String path, DocFilter[] filters) throws Exception {
        final String sql;
        switch (mode) {
            case BOOKMARKS:
                sql = "SELECT a.bookmark_id, a.doc_id FROM bookmarks a, docs d WHERE a.doc_id = d.doc_id";
                break;
            case CITATIONS:
                sql = "SELECT a.note_id, a.doc_id FROM notes a, docs d WHERE a.doc_id = d.doc_id"
                        + " AND (a.note_text IS NULL OR a.note_text = '')";
                break;
            case NOTES:
                sql = "SELECT a.note_id, a.doc_id FROM notes a, docs d WHERE a.doc_id = d.doc_id AND a.note_text <> ''";
                break;
            default:
                sql = "SELECT a.review_id, a.doc_id FROM reviews a, docs d WHERE a.doc_id = d.doc_id";
                break;
        }
        // Notes and citations both sort by the note's modification time.
        final String time = mode == LangInfo.Mode.BOOKMARKS ? "a.bookmark_time"
                : mode == LangInfo.Mode.REVIEWS ? "a.review_time" : "a.note_modified_time";
        final String where = " AND d." + Database.COL_DELETED_TIME + " = 0"
                + (path != null ? " AND EXISTS (SELECT 1 FROM files f WHERE f.doc_id = d.doc_id AND f.file_path = ?)" : "");
        final List<long[]> rows = new ArrayList<>();
        try (Cursor c = Database.getInstance().getDatabase().rawQuery(sql + where + " ORDER BY " + time + " DESC",
                path != null ? new String[]{path} : null)) {
            while (c.moveToNext()) {
                rows.add(new long[]{c.getLong(0), c.getLong(1)});
            }
        }
        final List<Book> docs = new ArrayList<>();
        for (long[] row : rows) {
            // The same document can be returned once per annotation; each returned Book keeps only
            // the matching one.
            final Book doc = Database.getInstance().findDocById(row[1], false);
            if (doc == null) {
                continue;
            }
            if (mode == LangInfo.Mode.BOOKMARKS) {
                final List<PagePosition> one = new ArrayList<>();
                for (PagePosition p : doc.pages) {
                    // Matched by id, so the entry holds the one annotation of this row, or none if
                    // it went away between the two reads.
                    if (p.getId() == row[0]) {
                        one.add(p);
                    }
                }
                doc.pages = one;
            } else if (mode == LangInfo.Mode.REVIEWS) {
                final List<Review> one = new ArrayList<>();
                for (Review r : doc.reviews) {
                    if (r.id == row[0]) {
                        one.add(r);
                    }
                }
                doc.reviews = one;
            } else {
                final List<BookPosition> one = new ArrayList<>();
                for (BookPosition m : doc.marks) {
                    if (m.getId() == row[0]) {
                        one.add(m);
                    }
                }
                doc.marks = one;
            }
            docs.add(doc);
        }
        // Filters apply after the cut, so they see each document with its single annotation.
        return filters == null ? docs : DocFilter.filter(docs, filters);
    }
}
