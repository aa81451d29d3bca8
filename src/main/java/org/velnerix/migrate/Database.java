/*
 * Keeps the library's SQLite database. init builds one instance and getInstance hands it out.
 * Every call goes through the helper's writable connection, and its first opening creates or
 * upgrades the schema. Reads build a Book from the docs row and the rows of its related tables,
 * and findDocById shares that Book through DocsCache. Every write to a document, its reviews or
 * its language links removes the affected Book from that cache, so the next cached lookup reloads
 * it. Inserting a doc and rebuilding the language index each run inside one transaction.
 */
package org.velnerix.migrate;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import e.a.a.a;

import org.json.JSONException;
import org.velnerix.book.Book;
import org.velnerix.book.DocFile;
import org.velnerix.book.DocLink;
import org.velnerix.book.Handler;
import org.velnerix.book.LangInfo;
import org.velnerix.book.MarkRow;
import org.velnerix.book.NumberedDoc;
import org.velnerix.book.PageRow;
import org.velnerix.book.Review;
import org.velnerix.book.Section;
import org.velnerix.core.DocsCache;
import org.velnerix.db.DbUpgrade;
import org.velnerix.service.DocHashInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import cyrenor.android.utils.L;

/**
 * The library database (one per app, created by init at start-up). It owns the schema: a fresh
 * install gets the first version and then every upgrade step, so new and upgraded databases end
 * up alike. Book reads the document row by the hidden column names below; the columns that the
 * given SQL names plainly (doc_uri, doc_active, doc_modified_time) are selected under Book's
 * names as well.
 */
public class Database {
    /**
     * File name under which SQLiteOpenHelper keeps the database in the app's databases directory.
     */
    public static final String NAME = "library.db";

    /** 1 base tables, 2 hashes, 3 languages, 4 links and sync, 5 size uris, 6 broken links, 7 favorites. */
    static final int VERSION = 7;

    // Columns of the docs table that Book reads, named by the same hidden strings it uses.
    public static final String COL_URI = a.a(5273281649088605608L);
    public static final String COL_MIMETYPE = a.a(5273281614728867240L);
    public static final String COL_FILE_NAME = a.a(5273281580369128872L);
    public static final String COL_FORMAT = a.a(5273281541714423208L);
    public static final String COL_ACTIVE = a.a(5273281494469782952L);
    public static final String COL_TITLE = a.a(5273281447225142696L);
    public static final String COL_PARENT_ID = a.a(5273281352735862184L);
    public static final String COL_LAST_MODIFIED = a.a(5273281275426450856L);
    public static final String COL_PROGRESS = a.a(5273281193822072232L);
    public static final String COL_CREATED_TIME = a.a(5273281120807628200L);
    public static final String COL_SYNC_TIME = a.a(5273281039203249576L);
    public static final String COL_POSITION = a.a(5273280979073707432L);
    public static final String COL_LAYOUT = a.a(5273280923239132584L);
    public static final String COL_ATTACHMENTS = a.a(5273280828749852072L);
    public static final String COL_DELETED_TIME = a.a(5273280760030375336L);
    public static final String COL_RATING = a.a(5273280691310898600L);
    public static final String COL_ALIAS = a.a(5273280644066258344L);
    public static final String COL_SORT_TITLE = a.a(5273280601116585384L);
    public static final String COL_DISPLAY_NAME = a.a(5273280553871945128L);
    public static final String COL_SHORT_NAME = a.a(5273280489447435688L);
    public static final String COL_AUTHOR_LINE = a.a(5273280420727958952L);
    public static final String COL_BOOKMARK_COUNT = a.a(5273280382073253288L);
    public static final String COL_NOTE_COUNT = a.a(5273280270404103592L);
    public static final String COL_CONTENT_TYPE = a.a(5273280145850052008L);
    public static final String COL_ANNOTATION_COUNT = a.a(5273280055655738792L);
    public static final String COL_PENDING_COUNT = a.a(5273279948281556392L);
    public static final String COL_READ_TIME = a.a(5273279862382210472L);
    public static final String COL_LAST_READ = a.a(5273279793662733736L);
    public static final String COL_SYNC_START = a.a(5273279712058355112L);
    public static final String COL_SERVER_SYNC = a.a(5273279634748943784L);
    public static final String COL_PINNED_TIME = a.a(5273279553144565160L);
    public static final String COL_ARCHIVED_TIME = a.a(5273279471540186536L);
    public static final String COL_REF = a.a(5273279398525742504L);
    public static final String COL_ORIGIN = a.a(5273279346986134952L);
    public static final String COL_COVER_PATH = a.a(5273279291151560104L);
    public static final String COL_RAW_TITLE = a.a(5273279243906919848L);
    public static final String COL_SHORT_TITLE = a.a(5273279192367312296L);
    public static final String COL_FALLBACK_NAME = a.a(5273279127942802856L);
    public static final String COL_LABEL = a.a(5273279080698162600L);
    public static final String COL_HITS = a.a(5273279029158555048L);
    public static final String COL_LAST_PAGE = a.a(5273278960439078312L);
    public static final String COL_FONT_SIZE = a.a(5273278891719601576L);
    public static final String COL_LINE_SPACING = a.a(5273278823000124840L);
    public static final String COL_SETTINGS = a.a(5273278745690713512L);

    /**
     * Type suffixes appended after a column name in createBaseTables; NUMBER columns are never
     * null and start at 0.
     */
    private static final String TEXT = " TEXT";
    private static final String NUMBER = " INTEGER NOT NULL DEFAULT 0";

    /** The docs row with Book's names for the plainly named columns (the languages among them). */
    private static final String DOC_SELECT = "SELECT d.*, d.doc_uri AS " + COL_URI
            + ", d.doc_active AS " + COL_ACTIVE
            + ", d.doc_lang AS " + COL_SHORT_TITLE
            + ", d.doc_modified_time AS " + COL_LAST_MODIFIED + " FROM docs d";

    /**
     * Volatile, so getInstance sees the instance that init last stored under the class lock,
     * without taking the lock itself.
     */
    private static volatile Database instance;

    private final Helper helper;

    private Database(Context context, String name) {
        helper = new Helper(context, name);
    }

    /**
     * Opens the library database; called once from App.onCreate.
     */
    public static synchronized void init(Context context) {
        // A second call replaces the instance, and DocsCache is emptied so that no Book read
        // through an earlier instance is served.
        instance = new Database(context.getApplicationContext(), NAME);
        DocsCache.clear();
    }

    public static Database getInstance() {
        // Read once into a local, so the null check and the return see the same value.
        final Database db = instance;
        if (db == null) {
            // Any use before init has run fails here, rather than with a null pointer later.
            throw new IllegalStateException("Database.init has not been called");
        }
        return db;
    }

    private SQLiteDatabase db() {
        // SQLiteOpenHelper keeps the connection open after the first call; that first call is also
        // when onCreate or onUpgrade runs.
        return helper.getWritableDatabase();
    }

    /** The open database, for the backup and sync code's own queries (links, changes, sync_points, tasks). */
    public SQLiteDatabase getDatabase() {
        return db();
    }

    private static class Helper extends SQLiteOpenHelper {
        Helper(Context context, String name) {
            super(context, name, null, VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Both calls run in the transaction SQLiteOpenHelper opens around onCreate, so a
            // failure in either leaves no half-built schema.
            createBaseTables(db);
            upgrade(db, 1, VERSION);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // The running flag is set only for real upgrades, not for a fresh create, and the
            // finally clears it even when a step throws.
            DbUpgrade.setRunning(true);
            try {
                upgrade(db, oldVersion, newVersion);
            } finally {
                DbUpgrade.setRunning(false);
            }
        }
    }

    private static void upgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The SQLite version is only logged and passed on to the steps.
        final String version = DatabaseUtils.stringForQuery(db, "SELECT sqlite_version()", null);
        L.infof("Database upgrade %d -> %d, SQLite %s", oldVersion, newVersion, version);
        // Each step runs when the old version is below the version it brings, in ascending order;
        // for example, an upgrade from 5 runs only the broken-link column and the favorites table.
        // The conditions look only at oldVersion.
        if (oldVersion < 2) {
            DocHashMigration.migrate(db, oldVersion, newVersion, version);
        }
        if (oldVersion < 3) {
            LangMigration.createLangTables(db, oldVersion, newVersion, version);
        }
        if (oldVersion < 4) {
            LinksSyncMigration.createLinksSyncTables(db, oldVersion, newVersion, version);
        }
        if (oldVersion < 5) {
            SizeUriMigration.migrateSizeUris(db, oldVersion, newVersion, version);
        }
        if (oldVersion < 6) {
            // Existing links start as not broken.
            db.execSQL("ALTER TABLE links ADD COLUMN link_broken INTEGER NOT NULL DEFAULT 0");
        }
        // Mode and name together form the key, so a name can be a favorite in several modes but
        // only once per mode.
        if (oldVersion < 7) {
            // The authors, subjects and collections marked as favorites, by list mode and name.
            db.execSQL("CREATE TABLE favorites(favorite_mode TEXT NOT NULL, favorite_name TEXT NOT NULL, "
                    + "PRIMARY KEY (favorite_mode, favorite_name))");
        }
    }

    /**
     * Version 1: documents, their files and their related rows.
     */
    static void createBaseTables(SQLiteDatabase db) {
        // doc_uri is unique, so inserting a second doc with the same URI fails in insertOrThrow.
        db.execSQL("CREATE TABLE docs("
                + "doc_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "doc_uri TEXT UNIQUE NOT NULL, "
                + "doc_file_size INTEGER NOT NULL DEFAULT 0, "
                + "doc_modified_time INTEGER NOT NULL DEFAULT 0, "
                + "doc_lang TEXT, "
                + "doc_active INTEGER NOT NULL DEFAULT 1, "
                + COL_MIMETYPE + TEXT + ", "
                + COL_FILE_NAME + TEXT + ", "
                + COL_FORMAT + " TEXT NOT NULL, "
                + COL_TITLE + TEXT + ", "
                + COL_PARENT_ID + NUMBER + ", "
                + COL_PROGRESS + NUMBER + ", "
                + COL_CREATED_TIME + NUMBER + ", "
                + COL_SYNC_TIME + NUMBER + ", "
                + COL_POSITION + " TEXT NOT NULL DEFAULT '{}', "
                + COL_LAYOUT + TEXT + ", "
                + COL_ATTACHMENTS + TEXT + ", "
                + COL_DELETED_TIME + NUMBER + ", "
                + COL_RATING + NUMBER + ", "
                + COL_ALIAS + TEXT + ", "
                + COL_SORT_TITLE + TEXT + ", "
                + COL_DISPLAY_NAME + TEXT + ", "
                + COL_SHORT_NAME + TEXT + ", "
                + COL_AUTHOR_LINE + TEXT + ", "
                + COL_BOOKMARK_COUNT + NUMBER + ", "
                + COL_NOTE_COUNT + NUMBER + ", "
                + COL_CONTENT_TYPE + NUMBER + ", "
                + COL_ANNOTATION_COUNT + NUMBER + ", "
                + COL_PENDING_COUNT + NUMBER + ", "
                + COL_READ_TIME + NUMBER + ", "
                + COL_LAST_READ + NUMBER + ", "
                + COL_SYNC_START + NUMBER + ", "
                + COL_SERVER_SYNC + NUMBER + ", "
                + COL_PINNED_TIME + NUMBER + ", "
                + COL_ARCHIVED_TIME + NUMBER + ", "
                + COL_REF + TEXT + ", "
                + COL_ORIGIN + TEXT + ", "
                + COL_COVER_PATH + TEXT + ", "
                + COL_RAW_TITLE + TEXT + ", "
                + COL_FALLBACK_NAME + TEXT + ", "
                + COL_LABEL + TEXT + ", "
                + COL_HITS + NUMBER + ", "
                + COL_LAST_PAGE + NUMBER + ", "
                + COL_FONT_SIZE + NUMBER + ", "
                + COL_LINE_SPACING + NUMBER + ", "
                + COL_SETTINGS + TEXT + ")");

        // A doc may own several file rows; the hash queries treat a file_entry that is not null as
        // a file inside an archive.
        db.execSQL("CREATE TABLE files("
                + "file_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "doc_id INTEGER NOT NULL REFERENCES docs(doc_id), "
                + "file_path TEXT NOT NULL, "
                + "file_entry TEXT, "
                + "file_entry_count INTEGER NOT NULL DEFAULT 0, "
                + "file_mime TEXT, "
                + "file_format TEXT NOT NULL, "
                + "file_size INTEGER NOT NULL DEFAULT 0, "
                + "file_modified_time INTEGER NOT NULL DEFAULT 0, "
                + "file_sync_time INTEGER NOT NULL DEFAULT 0, "
                + "file_partial INTEGER NOT NULL DEFAULT 0, "
                + "file_readonly INTEGER NOT NULL DEFAULT 0, "
                + "file_saf_uri TEXT)");
        // Every related table gets an index on doc_id, since findDoc looks up each of them by doc
        // id.
        db.execSQL("CREATE INDEX files_doc_id_index ON files(doc_id)");

        db.execSQL("CREATE TABLE chapters("
                + "chapter_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "doc_id INTEGER NOT NULL REFERENCES docs(doc_id), "
                + "chapter_name TEXT NOT NULL, "
                + "chapter_color INTEGER NOT NULL DEFAULT 0, "
                + "chapter_number INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE INDEX chapters_doc_id_index ON chapters(doc_id)");

        db.execSQL("CREATE TABLE sections("
                + "section_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "doc_id INTEGER NOT NULL REFERENCES docs(doc_id), "
                + "section_name TEXT NOT NULL)");
        db.execSQL("CREATE INDEX sections_doc_id_index ON sections(doc_id)");

        db.execSQL("CREATE TABLE tags("
                + "tag_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "doc_id INTEGER NOT NULL REFERENCES docs(doc_id), "
                + "tag_name TEXT NOT NULL)");
        db.execSQL("CREATE INDEX tags_doc_id_index ON tags(doc_id)");

        db.execSQL("CREATE TABLE bookmarks("
                + "bookmark_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "doc_id INTEGER NOT NULL REFERENCES docs(doc_id), "
                + "bookmark_position TEXT NOT NULL, "
                + "bookmark_time INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE INDEX bookmarks_doc_id_index ON bookmarks(doc_id)");

        db.execSQL("CREATE TABLE notes("
                + "note_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "doc_id INTEGER NOT NULL REFERENCES docs(doc_id), "
                + "note_position TEXT NOT NULL, "
                + "note_text TEXT, "
                + "note_created_time INTEGER NOT NULL DEFAULT 0, "
                + "note_modified_time INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE INDEX notes_doc_id_index ON notes(doc_id)");

        // Ratings are REAL, unlike the integer columns elsewhere, to hold the float passed to
        // insertReview.
        db.execSQL("CREATE TABLE reviews("
                + "review_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "doc_id INTEGER NOT NULL REFERENCES docs(doc_id), "
                + "review_rating REAL NOT NULL DEFAULT 0, "
                + "review_text TEXT, "
                + "review_time INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE INDEX reviews_doc_id_index ON reviews(doc_id)");
    }

    /**
     * Turns values into the strings that rawQuery, update and delete take for ? placeholders; for
     * example, args(1, 0, 0) gives "1", "0", "0".
     */
    private static String[] args(Object... values) {
        final String[] result = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = String.valueOf(values[i]);
        }
        return result;
    }

    /**
     * Saves a new document and its files; returns its id. The Book stays unsaved (id 0): load it
     * again with findDocById.
     */
    public long insertDoc(Book doc) throws JSONException {
        final SQLiteDatabase db = db();
        final ContentValues v = new ContentValues();
        // Columns not put here keep their defaults: 0 for NUMBER columns and null for plain TEXT
        // ones.
        v.put("doc_uri", doc.getUri().toString());
        v.put("doc_active", doc.isActive() ? 1 : 0);
        v.put("doc_modified_time", doc.getLastModified());
        v.put(COL_MIMETYPE, doc.getMimeType());
        v.put(COL_FILE_NAME, doc.getFileName());
        v.put(COL_FORMAT, doc.getFormat().name());
        v.put(COL_TITLE, doc.getTitle());
        v.put(COL_PARENT_ID, doc.getParentId());
        v.put(COL_PROGRESS, doc.getProgress());
        // A created time of 0 means unset, so the insert time is stored instead.
        v.put(COL_CREATED_TIME, doc.getCreatedTime() != 0 ? doc.getCreatedTime()
                : System.currentTimeMillis());
        v.put(COL_SYNC_TIME, doc.getSyncTime());
        // Stored as JSON text, matching the '{}' default of the column.
        v.put(COL_POSITION, doc.position.toJson().toString());
        v.put(COL_RATING, doc.getRating());
        v.put(COL_READ_TIME, doc.getReadTime());
        v.put(COL_LAST_READ, doc.getLastRead());
        v.put(COL_PINNED_TIME, doc.getPinnedTime());
        v.put(COL_ARCHIVED_TIME, doc.getArchivedTime());

        // doc_file_size is the largest file's size, not the sum; for example, files of 100 and 250
        // bytes store 250, and a doc with no files stores 0.
        final DocFile[] files = doc.getFiles();
        long size = 0;
        for (DocFile file : files) {
            size = Math.max(size, file.getSize());
        }
        v.put("doc_file_size", size);

        // The doc row and its file rows commit together, so a failing file insert also drops the
        // new doc.
        db.beginTransaction();
        try {
            final long docId = db.insertOrThrow("docs", null, v);
            for (DocFile file : files) {
                insertFile(db, docId, file);
            }
            // Without this mark, endTransaction rolls everything back.
            db.setTransactionSuccessful();
            return docId;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Writes one file row for docId on the caller's connection, so insertDoc can run it inside its
     * transaction; it touches no cache.
     */
    public static void insertFile(SQLiteDatabase db, long docId, DocFile file) {
        final ContentValues v = new ContentValues();
        v.put("doc_id", docId);
        v.put("file_path", file.getPath());
        v.put("file_entry", file.getEntryName());
        // Only files inside an archive record their archive's entry count; others store 0.
        v.put("file_entry_count", file.isInArchive() ? file.getArchive().getEntryCount() : 0);
        v.put("file_mime", file.getMimeType());
        v.put("file_format", file.getFormat().name());
        v.put("file_size", file.getSize());
        v.put("file_modified_time", file.getLastModified());
        v.put("file_sync_time", file.getSyncTime());
        v.put("file_partial", file.isPartial() ? 1 : 0);
        v.put("file_readonly", file.isReadOnly() ? 1 : 0);
        v.put("file_saf_uri", file.getSafUri() == null ? null : file.getSafUri().toString());
        db.insertOrThrow("files", null, v);
    }

    /**
     * Writes the values into the document's row; tag names the caller in the log. Exactly one row
     * must change.
     */
    public void updateDocValues(long docId, ContentValues values, String tag) {
        L.tracef("Database %s doc %d", tag, docId);
        final int n = db().update("docs", values, "doc_id=?", args(docId));
        // The cached Book is evicted before the count is checked, so it is gone even when the
        // update throws.
        DocsCache.remove(docId);
        // Zero rows means there is no doc with that id; with doc_id as the primary key, more than
        // one cannot change.
        if (n != 1) {
            throw new IllegalStateException(tag + ": no doc " + docId);
        }
    }

    /**
     * Stores a document's computed hashes.
     */
    public void updateDocHash(long docId, String sha1, String md5, DocHashInfo info) {
        final ContentValues values = new ContentValues();
        // createBaseTables makes no doc_sha1 or doc_md5 column, so this update needs a schema that
        // has them.
        values.put("doc_sha1", sha1);
        values.put("doc_md5", md5);
        // info goes only into the tag, which names the caller in the log and in the exception when
        // no row changes.
        updateDocValues(docId, values, "docUpdateHash " + info);
    }

    /**
     * Adds a review to a document; returns its id.
     */
    public long insertReview(long docId, float rating, String text, long time) {
        final ContentValues v = new ContentValues();
        v.put("doc_id", docId);
        v.put("review_rating", rating);
        v.put("review_text", text);
        v.put("review_time", time);
        // insertOrThrow throws on a failed insert, so the cache is touched only once the review
        // exists.
        final long id = db().insertOrThrow("reviews", null, v);
        // The doc's cached Book carries its reviews, so it is evicted once the new row exists.
        DocsCache.remove(docId);
        return id;
    }

    public void updateReview(long reviewId, float rating, String text) {
        final ContentValues v = new ContentValues();
        v.put("review_rating", rating);
        v.put("review_text", text);
        // The review's doc is evicted from DocsCache before its rating and text change.
        forgetReviewDoc(reviewId);
        db().update("reviews", v, "review_id=?", args(reviewId));
    }

    public void deleteReview(long reviewId) {
        // Must run before the delete, while the review row still names its doc; afterwards the
        // lookup would find nothing.
        forgetReviewDoc(reviewId);
        db().delete("reviews", "review_id=?", args(reviewId));
    }

    private void forgetReviewDoc(long reviewId) {
        try (Cursor c = db().rawQuery("SELECT doc_id FROM reviews WHERE review_id = ?", args(reviewId))) {
            // An unknown review id finds no row and evicts nothing.
            if (c.moveToFirst()) {
                DocsCache.remove(c.getLong(0));
            }
        }
    }

    /**
     * Ids of documents whose hashes have not been computed yet (only active ones when activeOnly),
     * leaving out documents inside archives.
     */
    public Collection<Long> findCalcDocHashIds(boolean activeOnly) {
        // Docs with any file inside an archive are left out here and found by findCalcZipHashIds
        // instead. The doc_active filter and its bound 1 are added only when activeOnly is set;
        // otherwise no arguments are passed.
        return queryIds("SELECT doc_id FROM docs WHERE doc_md5 IS NULL"
                + (activeOnly ? " AND doc_active = ?" : "")
                + " AND doc_id NOT IN (SELECT doc_id FROM files WHERE file_entry IS NOT NULL)"
                + " ORDER BY doc_id", activeOnly ? args(1) : null);
    }

    /**
     * Ids of documents inside archives whose hashes have not been computed yet.
     */
    public Collection<Long> findCalcZipHashIds() {
        // DISTINCT is needed because the join yields one row per archived file, so a doc with
        // several such files would otherwise appear more than once.
        return queryIds("SELECT DISTINCT d.doc_id FROM docs d, files f"
                + " WHERE f.doc_id = d.doc_id AND f.file_entry IS NOT NULL AND d.doc_md5 IS NULL"
                + " ORDER BY d.doc_id", null);
    }

    /**
     * Reads the first column of every row as a long; an empty result gives an empty list, not
     * null.
     */
    private Collection<Long> queryIds(String sql, String[] args) {
        final List<Long> ids = new ArrayList<>();
        try (Cursor c = db().rawQuery(sql, args)) {
            while (c.moveToNext()) {
                ids.add(c.getLong(0));
            }
        }
        return ids;
    }

    /**
     * The document with its related rows, or null when there is none. With cached, a document
     * loaded before is reused.
     */
    public Book findDocById(long docId, boolean cached) throws JSONException {
        // With cached set to false, the cache is skipped for reading but still refreshed with the
        // newly loaded Book.
        if (cached) {
            final Book doc = DocsCache.get(docId);
            if (doc != null) {
                return doc;
            }
        }
        // A missing doc is not cached, so a lookup of an unknown id queries the database every
        // time.
        final Book doc = findDoc(" WHERE d.doc_id = ?", args(docId));
        if (doc != null) {
            DocsCache.put(doc);
        }
        return doc;
    }

    /**
     * The active document read last.
     */
    public Book findCurrentDoc() throws JSONException {
        // Needs doc_active 1, a deleted time of 0 and a last read above 0; the latest last read
        // wins.
        return findDoc(" WHERE d.doc_active = ? AND d." + COL_DELETED_TIME + " = ? AND d."
                + COL_LAST_READ + " > ? ORDER BY d." + COL_LAST_READ + " DESC LIMIT 1", args(1, 0, 0));
    }

    /**
     * The document read last, active or not.
     */
    public Book findRecentDoc() throws JSONException {
        // Same as findCurrentDoc but without the active check, so an excluded doc can be returned.
        return findDoc(" WHERE d." + COL_DELETED_TIME + " = ? AND d." + COL_LAST_READ
                + " > ? ORDER BY d." + COL_LAST_READ + " DESC LIMIT 1", args(0, 0));
    }

    /**
     * Any document not in the trash, active ones first.
     */
    public Book findAnyDoc() throws JSONException {
        // Ties between active docs go to the lowest doc_id, so the pick is stable; the result is
        // null when every doc is trashed or none exists.
        return findDoc(" WHERE d." + COL_DELETED_TIME + " = ?"
                + " ORDER BY d.doc_active DESC, d.doc_id LIMIT 1", args(0));
    }

    /**
     * Documents left out of the library (inactive, not in the trash).
     */
    public int countExcludedDocs() {
        // Trashed docs are left out even when inactive, since the deleted time must be 0.
        return (int) DatabaseUtils.longForQuery(db(), "SELECT COUNT(*) FROM docs WHERE doc_active = ?"
                + " AND " + COL_DELETED_TIME + " = ?", args(0, 0));
    }

    /**
     * Runs DOC_SELECT with the given WHERE and ORDER text and builds a Book from the first row
     * only. The related rows are then read by that row's doc_id in separate queries on the same
     * connection.
     */
    private Book findDoc(String where, String[] args) throws JSONException {
        final SQLiteDatabase db = db();
        try (Cursor c = db.rawQuery(DOC_SELECT + where, args)) {
            // No matching doc gives null; the try closes the cursor either way.
            if (!c.moveToFirst()) {
                return null;
            }
            // getColumnIndexOrThrow fails if the row lacks doc_id, which every related query is
            // keyed on.
            final long id = c.getLong(c.getColumnIndexOrThrow("doc_id"));
            final String[] idArg = args(id);

            final List<LangInfo> langs = new ArrayList<>();
            // Languages are joined through docs_to_langs and kept in lang_number order.
            try (Cursor r = db.rawQuery("SELECT l.lang_name FROM langs l, docs_to_langs g"
                    + " WHERE g.lang_id = l.lang_id AND g.doc_id = ? ORDER BY g.lang_number", idArg)) {
                while (r.moveToNext()) {
                    langs.add(new LangInfo(r.getString(0)));
                }
            }
            final List<NumberedDoc> chapters = new ArrayList<>();
            // Ordered by chapter_id, not by chapter_number.
            try (Cursor r = db.rawQuery("SELECT chapter_id, chapter_name, chapter_color, chapter_number"
                    + " FROM chapters WHERE doc_id = ? ORDER BY chapter_id", idArg)) {
                while (r.moveToNext()) {
                    chapters.add(new NumberedDoc(r.getLong(0), r.getString(1), r.getInt(2), r.getInt(3)));
                }
            }
            final List<Section> sections = new ArrayList<>();
            try (Cursor r = db.rawQuery("SELECT * FROM sections WHERE doc_id = ? ORDER BY section_id",
                    idArg)) {
                while (r.moveToNext()) {
                    sections.add(new Section(r));
                }
            }
            final List<LangInfo> tags = new ArrayList<>();
            try (Cursor r = db.rawQuery("SELECT tag_name FROM tags WHERE doc_id = ? ORDER BY tag_id",
                    idArg)) {
                while (r.moveToNext()) {
                    tags.add(new LangInfo(r.getString(0)));
                }
            }
            final List<PageRow> pages = new ArrayList<>();
            // Bookmarks and notes are read without an ORDER BY, so their order is up to SQLite.
            try (Cursor r = db.rawQuery("SELECT * FROM bookmarks WHERE doc_id = ?", idArg)) {
                while (r.moveToNext()) {
                    pages.add(new PageRow(r));
                }
            }
            final List<MarkRow> marks = new ArrayList<>();
            try (Cursor r = db.rawQuery("SELECT * FROM notes WHERE doc_id = ?", idArg)) {
                while (r.moveToNext()) {
                    marks.add(new MarkRow(r));
                }
            }
            final List<Review> reviews = new ArrayList<>();
            // Reviews come oldest first by review_time.
            try (Cursor r = db.rawQuery("SELECT * FROM reviews WHERE doc_id = ? ORDER BY review_time",
                    idArg)) {
                while (r.moveToNext()) {
                    reviews.add(new Review(r));
                }
            }

            // The constructor is given c while it is still open and on the first row, so the Book
            // must be built inside this try.
            final Book doc = new Book(id, c, langs.toArray(LangInfo.EMPTY),
                    chapters.toArray(NumberedDoc.EMPTY), LangInfo.EMPTY,
                    sections.toArray(Section.EMPTY), tags.toArray(LangInfo.EMPTY),
                    pages.toArray(PageRow.EMPTY), marks.toArray(MarkRow.EMPTY),
                    reviews.toArray(Review.EMPTY), Handler.EMPTY, false);

            // Files and links are attached after construction through setters; the links table is
            // not among the base tables and comes from the upgrade steps, which alter it in
            // version 6.
            final List<DocFile> files = new ArrayList<>();
            try (Cursor r = db.rawQuery("SELECT * FROM files WHERE doc_id = ? ORDER BY file_id", idArg)) {
                while (r.moveToNext()) {
                    files.add(new DocFile(r));
                }
            }
            doc.setFiles(files.toArray(DocFile.EMPTY));

            final List<DocLink> links = new ArrayList<>();
            try (Cursor r = db.rawQuery("SELECT * FROM links WHERE doc_id = ? ORDER BY link_id", idArg)) {
                while (r.moveToNext()) {
                    links.add(new DocLink(r));
                }
            }
            doc.setSources(links.toArray(DocLink.EMPTY));
            return doc;
        }
    }

    /**
     * Links every document to the languages of its doc_lang again and recounts the active
     * documents of each language.
     */
    public void rebuildLangIndex() {
        final SQLiteDatabase db = db();
        // Deleting and relinking share one transaction, so a failure in linkDocLangs rolls back
        // the delete and keeps the old links.
        db.beginTransaction();
        try {
            db.delete("docs_to_langs", null, null);
            LangMigration.linkDocLangs(db);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Any cached Book may hold old languages, so the whole cache is cleared after the commit;
        // if the rebuild throws, this line is not reached.
        DocsCache.clear();
    }
}
