/*
 * Converts the library between its SQLite tables and JSON. docData and putDoc are the
 * column-generic pair: one reads any docs row into a JSON object keyed by column name, and the
 * other writes such an object back by uri, so both follow whatever columns the docs table has.
 * backup walks docs with their aliases and groups tags into named collections. restore upgrades an
 * older backup through the migration steps, then writes documents, aliases and tags inside one
 * transaction, and afterwards clears the docs cache and rebuilds the language index.
 */
package org.velnerix.service;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.velnerix.core.DocsCache;
import org.velnerix.migrate.Database;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import cyrenor.android.utils.L;

/**
 * The library as JSON, for backups and sync. A document is {"uri", "data", "aliases"}: data holds
 * the columns of its docs row by name. A backup is {"version", "docs", "colls"} (colls: the
 * collections, i.e. tags, as {"name", "docs": [uri, ...]}); older versions are brought up to date by BackupMigration97 and 102 before
 * they are loaded.
 */
public class LibraryData {

    /** The backup form written now. */
    public static final int VERSION = 102;

    /** A docs row as JSON, without the skipped columns (BLOB columns are left out). */
    public static JSONObject docData(Cursor c, String... skip) throws JSONException {
        final List<String> skipped = Arrays.asList(skip);
        final JSONObject data = new JSONObject();
        for (int i = 0; i < c.getColumnCount(); i++) {
            final String name = c.getColumnName(i);
            if (skipped.contains(name)) {
                continue;
            }
            // The column's runtime type picks the getter, so each value keeps its number or string
            // kind in JSON. BLOB columns fall into the default branch and are dropped.
            switch (c.getType(i)) {
                case Cursor.FIELD_TYPE_NULL:
                    data.put(name, JSONObject.NULL);
                    break;
                case Cursor.FIELD_TYPE_INTEGER:
                    data.put(name, c.getLong(i));
                    break;
                case Cursor.FIELD_TYPE_FLOAT:
                    data.put(name, c.getDouble(i));
                    break;
                case Cursor.FIELD_TYPE_STRING:
                    data.put(name, c.getString(i));
                    break;
                default:
                    break;
            }
        }
        return data;
    }

    /**
     * Writes data into the document with this uri, adding it when there is none; keys that are not
     * docs columns, and the skipped ones, are ignored. Returns the document's id.
     */
    public static long putDoc(SQLiteDatabase db, String uri, JSONObject data, String... skip) throws JSONException {
        // A zero-row query reads the table's current column names. Keys in data that the docs
        // table lacks are then filtered out rather than making the write fail.
        final Set<String> columns = new HashSet<>();
        try (Cursor c = db.rawQuery("SELECT * FROM docs LIMIT 0", null)) {
            columns.addAll(Arrays.asList(c.getColumnNames()));
        }
        // The id and uri are never taken from data. The id is the row's own key, and the uri comes
        // from the argument.
        columns.remove("doc_id");
        columns.remove("doc_uri");
        columns.removeAll(Arrays.asList(skip));

        final ContentValues values = new ContentValues();
        for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
            final String key = keys.next();
            if (!columns.contains(key)) {
                continue;
            }
            final Object value = data.get(key);
            if (value == JSONObject.NULL) {
                values.putNull(key);
            } else if (value instanceof Integer || value instanceof Long) {
                values.put(key, ((Number) value).longValue());
            } else if (value instanceof Number) {
                values.put(key, ((Number) value).doubleValue());
            } else if (value instanceof Boolean) {
                values.put(key, (Boolean) value ? 1 : 0);
            } else {
                values.put(key, value.toString());
            }
        }

        // findDocId matches doc_uri only, not the aliases table, so a document known only by an
        // alias gets a new row.
        long docId = findDocId(db, uri);
        if (docId == -1) {
            values.put("doc_uri", uri);
            // For a new document the uri is added to the values. insertOrThrow raises an
            // SQLException rather than returning -1.
            docId = db.insertOrThrow("docs", null, values);
        } else if (values.size() > 0) {
            db.update("docs", values, "doc_id = ?", new String[]{String.valueOf(docId)});
        }
        // The cached copy is dropped on both the insert and the update path, so later reads see
        // the written columns.
        DocsCache.remove(docId);
        return docId;
    }

    /**
     * Returns the doc_id of the row whose doc_uri equals uri, or -1 when there is none.
     */
    private static long findDocId(SQLiteDatabase db, String uri) {
        try (Cursor c = db.rawQuery("SELECT doc_id FROM docs WHERE doc_uri = ?", new String[]{uri})) {
            return c.moveToFirst() ? c.getLong(0) : -1;
        }
    }

    /** The whole library in the current backup form. */
    public static JSONObject backup(SQLiteDatabase db) throws JSONException {
        final JSONArray docs = new JSONArray();
        // Ordering by doc_id gives the same document order on every backup of the same database.
        try (Cursor c = db.rawQuery("SELECT * FROM docs ORDER BY doc_id", null)) {
            while (c.moveToNext()) {
                final long docId = c.getLong(c.getColumnIndexOrThrow("doc_id"));
                final JSONArray aliases = new JSONArray();
                // One alias query runs per document row, nested while the outer cursor is still
                // open.
                try (Cursor a = db.rawQuery("SELECT doc_uri FROM aliases WHERE doc_id = ?",
                        new String[]{String.valueOf(docId)})) {
                    while (a.moveToNext()) {
                        aliases.put(a.getString(0));
                    }
                }
                final JSONObject doc = new JSONObject();
                doc.put("uri", c.getString(c.getColumnIndexOrThrow("doc_uri")));
                // doc_id and doc_uri are left out of data because the uri is written separately.
                // Ids are not carried over, since putDoc finds documents by uri on restore.
                doc.put("data", docData(c, "doc_id", "doc_uri"));
                doc.put("aliases", aliases);
                docs.put(doc);
            }
        }

        // Collections are the documents' tags.
        final JSONArray colls = new JSONArray();
        // Sorting by tag name brings all rows of one tag together, so each new name starts a new
        // collection, and within a tag the rows follow tag_id. For example, rows (a,x), (a,y),
        // (b,x) give [{a:[x,y]}, {b:[x]}].
        try (Cursor c = db.rawQuery("SELECT t.tag_name, d.doc_uri FROM tags t, docs d"
                + " WHERE t.doc_id = d.doc_id ORDER BY t.tag_name, t.tag_id", null)) {
            JSONObject coll = null;
            while (c.moveToNext()) {
                if (coll == null || !coll.getString("name").equals(c.getString(0))) {
                    coll = new JSONObject();
                    coll.put("name", c.getString(0));
                    coll.put("docs", new JSONArray());
                    colls.put(coll);
                }
                coll.getJSONArray("docs").put(c.getString(1));
            }
        }

        final JSONObject backup = new JSONObject();
        backup.put("version", VERSION);
        backup.put("docs", docs);
        backup.put("colls", colls);
        return backup;
    }

    /**
     * Loads a backup into the database, after upgrading an older form (no version counts as the
     * oldest). Documents already in the library are overwritten by uri.
     */
    public static void restore(SQLiteDatabase db, JSONObject backup) throws JSONException {
        // A missing version reads as 0, so both migrations run. A version-97 backup goes only
        // through BackupMigration102, and a backup at 102 or above is loaded as is.
        final int version = backup.optInt("version", 0);
        L.infof("LibraryData restore version %d", version);
        if (version < 97) {
            backup = BackupMigration97.migrate(backup);
        }
        if (version < 102) {
            backup = BackupMigration102.migrate(backup);
        }

        final JSONArray docs = backup.getJSONArray("docs");
        // Everything below is one transaction. A JSONException or SQL error skips
        // setTransactionSuccessful, and endTransaction then rolls back every document, alias and
        // tag written so far.
        db.beginTransaction();
        try {
            for (int i = 0; i < docs.length(); i++) {
                final JSONObject doc = docs.getJSONObject(i);
                final long docId = putDoc(db, doc.getString("uri"), doc.getJSONObject("data"));
                final JSONArray aliases = doc.optJSONArray("aliases");
                for (int j = 0; aliases != null && j < aliases.length(); j++) {
                    final ContentValues values = new ContentValues();
                    values.put("doc_id", docId);
                    values.put("doc_uri", aliases.getString(j));
                    // With CONFLICT_IGNORE, an alias row that would break a constraint of the
                    // aliases table is skipped instead of aborting the restore.
                    db.insertWithOnConflict("aliases", null, values, SQLiteDatabase.CONFLICT_IGNORE);
                }
            }
            final JSONArray colls = backup.optJSONArray("colls");
            for (int i = 0; colls != null && i < colls.length(); i++) {
                final JSONObject coll = colls.getJSONObject(i);
                // A collection without a name adds no tags, because the inner loop condition fails
                // at once. Its docs array must still be present, or getJSONArray throws.
                final String name = coll.optString("name", null);
                final JSONArray members = coll.getJSONArray("docs");
                for (int j = 0; name != null && j < members.length(); j++) {
                    // Members are matched by uri against docs rows, including those written just
                    // above. A uri with no document is skipped.
                    final long docId = findDocId(db, members.optString(j));
                    if (docId == -1) {
                        continue;
                    }
                    // This check keeps one tag per document and name, so restoring the same backup
                    // twice adds no duplicate tags.
                    try (Cursor c = db.rawQuery("SELECT 1 FROM tags WHERE doc_id = ? AND tag_name = ?",
                            new String[]{String.valueOf(docId), name})) {
                        if (c.moveToFirst()) {
                            continue;
                        }
                    }
                    final ContentValues values = new ContentValues();
                    values.put("doc_id", docId);
                    values.put("tag_name", name);
                    db.insertOrThrow("tags", null, values);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // These run only after a committed transaction; an exception leaves through the finally
        // block before reaching them. The whole cache is cleared because any document may have
        // changed.
        DocsCache.clear();
        Database.getInstance().rebuildLangIndex();
    }
}
