/*
 * Holds the static helpers that every sync step calls: the open database, string arguments for
 * queries, WorkManager results carrying a status code under KEY_STATUS, and the stable device id.
 * It also converts between a docs row and its sync JSON, and runs the per-document upload and
 * download tasks. docData and putLinks are the two halves of one format: docData writes each link
 * as uri, size, name, created and uploaded, and putLinks reads those keys back. uploadDoc and
 * downloadDoc both drop the document from DocsCache after changing its links, so no cached Book
 * keeps the old links.
 */
package org.velnerix.drive;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.work.Data;
import androidx.work.ListenableWorker;

import com.google.api.services.drive.Drive;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.velnerix.book.Book;
import org.velnerix.book.DocFile;
import org.velnerix.book.DocLink;
import org.velnerix.book.DocTask;
import org.velnerix.book.SyncStatus;
import org.velnerix.core.DocsCache;
import org.velnerix.migrate.Database;
import org.velnerix.service.LibraryData;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.UUID;

import cyrenor.android.utils.CyrenorUtils;
import cyrenor.android.utils.L;

/**
 * What the sync steps share: the database, this device's id, a document's sync data and the
 * per-document tasks (tasks table: 1 = upload the book to the drive, 2 = download it from there).
 * changes.change_stat: 0 = made here, not sent yet; 1 = sent; 2 = taken from another device.
 */
final class SyncData {
    static final String KEY_STATUS = "status";
    static final String KEY_DOC_ID = "doc_id";
    static final String KEY_TASK_TYPE = "task_type";

    static final int TASK_UPLOAD = 1;
    static final int TASK_DOWNLOAD = 2;

    static final int CHANGE_NEW = 0;
    static final int CHANGE_SENT = 1;
    static final int CHANGE_APPLIED = 2;

    static final String ACTION_DOC = "doc";

    private SyncData() {
    }

    static SQLiteDatabase db() {
        return Database.getInstance().getDatabase();
    }

    /**
     * Converts every value with String.valueOf, so a null becomes the text "null" rather than a
     * SQL NULL; args(0, 7L) gives {"0", "7"}.
     */
    static String[] args(Object... values) {
        final String[] result = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = String.valueOf(values[i]);
        }
        return result;
    }

    /**
     * Returns data that holds only status.code; the steps that call this between phases drop the
     * result, so only success and failure put a status into a work result.
     */
    static Data status(SyncStatus status) {
        L.infof("Sync %s", status);
        return new Data.Builder().putInt(KEY_STATUS, status.code).build();
    }

    static ListenableWorker.Result success(SyncStatus status) {
        return ListenableWorker.Result.success(status(status));
    }

    static ListenableWorker.Result failure(SyncStatus status) {
        return ListenableWorker.Result.failure(status(status));
    }

    /** This device's id in sync point names; made once (no '-', which the names use). */
    static synchronized String devId() {
        final SharedPreferences prefs = CyrenorUtils.getPrefs();
        String devId = prefs.getString("sync_devid", null);
        if (devId == null) {
            // A UUID without its dashes is 32 hex digits, and the first 16 are kept.
            devId = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
            prefs.edit().putString("sync_devid", devId).apply();
        }
        return devId;
    }

    /**
     * A docs row as sync data: its columns but the local ones (id, uri, active, parent id), and its
     * drive links.
     */
    static JSONObject docData(SQLiteDatabase db, Cursor c) throws JSONException {
        final JSONObject data = LibraryData.docData(c, "doc_id", "doc_uri", "doc_active",
                Database.COL_PARENT_ID);
        final JSONArray links = new JSONArray();
        // Links are ordered by link_id, so the same links always give the same JSON text, which
        // ProgressTask compares as a string.
        try (Cursor l = db.rawQuery("SELECT link_uri, file_size, file_name, file_created_time, file_upload_time"
                + " FROM links WHERE doc_id = ? ORDER BY link_id", args(c.getLong(c.getColumnIndexOrThrow("doc_id"))))) {
            while (l.moveToNext()) {
                final JSONObject link = new JSONObject();
                link.put("uri", l.getString(0));
                link.put("size", l.getLong(1));
                link.put("name", l.getString(2));
                link.put("created", l.getLong(3));
                link.put("uploaded", l.getLong(4));
                links.put(link);
            }
        }
        data.put("links", links);
        return data;
    }

    /** Adds the links of sync data to a document (links it has already are kept). */
    static void putLinks(SQLiteDatabase db, long docId, JSONObject data) throws JSONException {
        // A missing or non-array links value adds nothing.
        final JSONArray links = data.optJSONArray("links");
        for (int i = 0; links != null && i < links.length(); i++) {
            final JSONObject link = links.getJSONObject(i);
            final ContentValues values = new ContentValues();
            // Only uri is required, and getString throws without it; the other fields fall back to
            // the opt defaults.
            values.put("link_uri", link.getString("uri"));
            values.put("doc_id", docId);
            values.put("file_size", link.optLong("size"));
            values.put("file_name", link.optString("name"));
            values.put("file_created_time", link.optLong("created"));
            values.put("file_upload_time", link.optLong("uploaded"));
            // CONFLICT_IGNORE leaves an existing row as it was when the insert collides with a
            // constraint on links, instead of failing.
            db.insertWithOnConflict("links", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        }
    }

    /**
     * Any type other than TASK_UPLOAD runs as a download.
     */
    static boolean runTask(CloudDrive drive, DocTask task) throws IOException, JSONException {
        return task.type == TASK_UPLOAD ? uploadDoc(drive, task.docId) : downloadDoc(drive, task.docId);
    }

    /**
     * Uploads the document's first file on storage into the drive's book folder and links the
     * document to it. False when it has no such file.
     */
    static boolean uploadDoc(CloudDrive drive, long docId) throws IOException, JSONException {
        // A document that no longer exists gives false, which RetryTask counts as a failure, so
        // the task is kept.
        final Book doc = Database.getInstance().findDocById(docId, false);
        if (doc == null) {
            return false;
        }
        for (DocFile docFile : doc.getFiles()) {
            final File file = new File(docFile.getPath());
            // Files inside an archive or missing from storage are skipped; only the first plain
            // file is uploaded, and the method returns right after it.
            if (docFile.isInArchive() || !file.isFile()) {
                continue;
            }
            final Drive.File remote = drive.upload(CloudDrive.BOOKS, file.getName(), file);
            final ContentValues values = new ContentValues();
            values.put("link_uri", DocLink.createUri("gdrive", remote.id, null).toString());
            values.put("doc_id", docId);
            values.put("file_size", remote.size);
            values.put("file_name", remote.name);
            values.put("file_created_time", remote.createdTime);
            // The upload time comes from the local clock, while size, name and created time come
            // from the drive's answer.
            values.put("file_upload_time", System.currentTimeMillis());
            db().insertOrThrow("links", null, values);
            // The cached Book still holds the old links, so it is dropped.
            DocsCache.remove(docId);
            return true;
        }
        return false;
    }

    /**
     * Downloads the document from its first working drive link into its cached copy
     * (Book.getCoverFile, which findReadableFile(true) opens). A link whose file is gone from the
     * drive is marked broken. False when no link worked.
     */
    static boolean downloadDoc(CloudDrive drive, long docId) throws IOException, JSONException {
        final Book doc = Database.getInstance().findDocById(docId, false);
        if (doc == null) {
            return false;
        }
        for (DocLink link : doc.getLinks()) {
            // Broken links and links that are not drive links are skipped.
            if (link.broken || !DocLink.isGdrive(link.uri)) {
                continue;
            }
            // Every link targets the same file; download replaces it only once a transfer is
            // complete.
            final File out = doc.getCoverFile();
            out.getParentFile().mkdirs();
            try {
                drive.download(link.fileId, out);
                return true;
            } catch (FileNotFoundException e) {
                L.warnf("Sync link broken: %s", link);
                final ContentValues values = new ContentValues();
                values.put("link_broken", 1);
                db().update("links", values, "link_id = ?", args(link.linkId));
                DocsCache.remove(docId);
            }
        }
        return false;
    }
}
