/*
 * Works in three phases on the shared database. recordChanges turns every docs row into sync data
 * and adds a change with stat 0 wherever that data differs from the uri's latest change. upload
 * sends all stat-0 changes as one JSON file to the Sync folder, then records the sync point and
 * marks the changes sent in one transaction. download fetches every change set from another device
 * that has no local sync point yet, writes each newer change into docs and links, and records the
 * result as an applied change. The order matters: an applied change becomes the latest change of
 * its uri, so the next recordChanges does not send it back. An IOException ends the step with
 * STORAGE_FAIL; any other exception ends it with SAVEDATA_FAIL.
 */
package org.velnerix.drive;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.work.ListenableWorker;

import com.google.api.services.drive.Drive;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.velnerix.book.ChangeRecord;
import org.velnerix.book.SyncPoint;
import org.velnerix.book.SyncStatus;
import org.velnerix.event.DocsChangedEvent;
import org.velnerix.service.DocHashInfo;
import org.velnerix.service.LibraryData;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import cyrenor.android.utils.L;
import de.greenrobot.event.EventBus;

/**
 * Syncs the library's reading progress and other document changes through the drive. Each
 * document whose sync data differs from its last change gets a new change; the unsent changes go
 * up as one change set named after its sync point (xmax-xmin-devid, the first and last change
 * id); change sets of other devices not seen yet come down and are applied, unless this device
 * changed the document later.
 */
class ProgressTask extends SyncTask {
    private final Context context;

    ProgressTask(Context context) {
        this.context = context;
    }

    @Override
    public ListenableWorker.Result doWork() {
        final CloudDrive drive = DriveStorage.getDefaultDrive();
        if (drive == null) {
            return SyncData.failure(SyncStatus.CONNECT_FAIL);
        }
        final SQLiteDatabase db = SyncData.db();
        final String devId = SyncData.devId();
        try {
            SyncData.status(SyncStatus.PREPARE_DATA);
            recordChanges(db);
            SyncData.status(SyncStatus.UPLOAD_PROGRESS);
            upload(db, drive, devId);
            SyncData.status(SyncStatus.DOWNLOAD_PROGRESS);
            final Set<Long> changed = download(db, drive, devId);
            // The event is sent only when at least one document was written, and it carries the
            // ids of those documents.
            if (!changed.isEmpty()) {
                EventBus.getDefault().post(new DocsChangedEvent(0, changed, DocHashInfo.Source.DOWNLOADER));
            }
            return SyncData.success(SyncStatus.PROGRESS_DONE);
        } catch (IOException e) {
            L.error(e);
            return SyncData.failure(SyncStatus.STORAGE_FAIL);
        } catch (Exception e) {
            L.error(e);
            return SyncData.failure(SyncStatus.SAVEDATA_FAIL);
        }
    }

    /**
     * Takes the latest change of a uri by change_id, whatever its stat, so an applied change
     * counts as a base too; it is null when the uri has no change, which makes any data differ.
     */
    private static String lastData(SQLiteDatabase db, String uri) {
        try (Cursor c = db.rawQuery("SELECT change_data FROM changes WHERE change_uri = ?"
                + " ORDER BY change_id DESC LIMIT 1", SyncData.args(uri))) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /**
     * Gives the newest change time of the uri across local and applied changes; download drops any
     * incoming change older than this.
     */
    private static long lastTime(SQLiteDatabase db, String uri) {
        try (Cursor c = db.rawQuery("SELECT MAX(change_time) FROM changes WHERE change_uri = ?",
                SyncData.args(uri))) {
            return c.moveToFirst() ? c.getLong(0) : 0;
        }
    }

    /**
     * pointId is null for a local change not yet sent; upload and download fill it with the sync
     * point the change belongs to.
     */
    private static long addChange(SQLiteDatabase db, String uri, String data, long time, int stat, Long pointId) {
        final ContentValues values = new ContentValues();
        values.put("change_action", SyncData.ACTION_DOC);
        values.put("change_uri", uri);
        values.put("change_data", data);
        values.put("change_time", time);
        values.put("change_stat", stat);
        values.put("sync_point_id", pointId);
        return db.insertOrThrow("changes", null, values);
    }

    private static void recordChanges(SQLiteDatabase db) throws Exception {
        // Every change recorded in this pass gets the same timestamp.
        final long now = System.currentTimeMillis();
        // One transaction, so a failure partway through leaves no partial set of new changes.
        db.beginTransaction();
        try (Cursor c = db.rawQuery("SELECT * FROM docs ORDER BY doc_id", null)) {
            while (c.moveToNext()) {
                final String uri = c.getString(c.getColumnIndexOrThrow("doc_uri"));
                final String data = SyncData.docData(db, c).toString();
                // Compares the JSON text: any differing column or link value adds a change, and an
                // unchanged row adds none, so repeated runs without edits record nothing.
                if (!data.equals(lastData(db, uri))) {
                    addChange(db, uri, data, now, SyncData.CHANGE_NEW, null);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Finds the device's sync point with the greatest xmax, or null when none is stored; addPoint
     * chains each new point to it through sync_point_prev.
     */
    private static Long lastPoint(SQLiteDatabase db, String devId) {
        try (Cursor c = db.rawQuery("SELECT sync_point_id FROM sync_points WHERE sync_point_devid = ?"
                + " ORDER BY sync_point_xmax DESC LIMIT 1", SyncData.args(devId))) {
            return c.moveToFirst() ? c.getLong(0) : null;
        }
    }

    private static long addPoint(SQLiteDatabase db, SyncPoint point) {
        final ContentValues values = new ContentValues();
        values.put("sync_point_devid", point.devId);
        values.put("sync_point_xmax", point.xmax);
        values.put("sync_point_xmin", point.xmin);
        // Read before the insert, so prev is the point that was latest for this device until now.
        values.put("sync_point_prev", lastPoint(db, point.devId));
        return db.insertOrThrow("sync_points", null, values);
    }

    private void upload(SQLiteDatabase db, CloudDrive drive, String devId) throws Exception {
        final List<ChangeRecord> pending = new ArrayList<>();
        try (Cursor c = db.rawQuery("SELECT * FROM changes WHERE change_stat = ? ORDER BY change_id",
                SyncData.args(SyncData.CHANGE_NEW))) {
            while (c.moveToNext()) {
                pending.add(new ChangeRecord(c));
            }
        }
        // With no stat-0 change, nothing is sent and no sync point is made.
        if (pending.isEmpty()) {
            return;
        }
        final JSONArray changes = new JSONArray();
        for (ChangeRecord change : pending) {
            changes.put(change.toJson());
        }
        // The changes are read in change_id order, so the last id is xmax and the first is xmin;
        // pending ids 7, 8 and 12 give xmax 12 and xmin 7.
        final SyncPoint point = new SyncPoint(pending.get(pending.size() - 1).id, pending.get(0).id, devId);
        // Upload takes a File, so the change set is written to a temp file in the cache folder,
        // and the finally deletes it whether or not the upload worked.
        final File tmp = File.createTempFile("sync", ".json", context.getCacheDir());
        try {
            FileUtils.writeStringToFile(tmp, new JSONObject().put("changes", changes).toString(),
                    StandardCharsets.UTF_8);
            drive.upload(CloudDrive.SYNC, point.name + ".json", tmp);
        } finally {
            tmp.delete();
        }

        // The local marks are made only after the upload has returned; if the upload throws, the
        // changes stay at stat 0 and are sent again on the next run.
        db.beginTransaction();
        try {
            final long pointId = addPoint(db, point);
            final ContentValues values = new ContentValues();
            values.put("change_stat", SyncData.CHANGE_SENT);
            values.put("sync_point_id", pointId);
            // Bounded by stat 0 and the range xmin to xmax, so only the rows just sent are marked;
            // a change added since then with a higher id stays new.
            db.update("changes", values, "change_stat = ? AND change_id BETWEEN ? AND ?",
                    SyncData.args(SyncData.CHANGE_NEW, point.xmin, point.xmax));
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private Set<Long> download(SQLiteDatabase db, CloudDrive drive, String devId) throws Exception {
        final Set<Long> changed = new HashSet<>();
        for (Drive.File file : drive.list(CloudDrive.SYNC)) {
            // Only .json files count; any other file in the folder is ignored.
            if (!file.name.endsWith(".json")) {
                continue;
            }
            final SyncPoint point;
            try {
                // A name that SyncPoint.parse rejects with a runtime exception is skipped instead
                // of failing the whole step.
                point = SyncPoint.parse(file.name.substring(0, file.name.length() - ".json".length()));
            } catch (RuntimeException e) {
                L.warnf("Sync skips %s", file.name);
                continue;
            }
            // This device's own change sets are already reflected in its database.
            if (point.devId.equals(devId)) {
                continue;
            }
            // A set counts as seen when a point with the same device and xmax is stored, so no set
            // is downloaded or applied twice.
            try (Cursor c = db.rawQuery("SELECT 1 FROM sync_points WHERE sync_point_devid = ?"
                    + " AND sync_point_xmax = ?", SyncData.args(point.devId, point.xmax))) {
                if (c.moveToFirst()) {
                    continue;
                }
            }

            // The whole set is downloaded and parsed before the transaction starts, so a failed
            // download or bad JSON throws before any row is touched.
            final File tmp = File.createTempFile("sync", ".json", context.getCacheDir());
            final JSONArray changes;
            try {
                drive.download(file.id, tmp);
                changes = new JSONObject(FileUtils.readFileToString(tmp, StandardCharsets.UTF_8))
                        .getJSONArray("changes");
            } finally {
                tmp.delete();
            }

            SyncData.status(SyncStatus.UPDATE_DATA);
            db.beginTransaction();
            try {
                // The point is stored in the same transaction as the changes, so a failure rolls
                // both back and the set is fetched again next time.
                final long pointId = addPoint(db, point);
                for (int i = 0; i < changes.length(); i++) {
                    final JSONObject change = changes.getJSONObject(i);
                    final String uri = change.getString("u");
                    final long time = change.getLong("t");
                    // Only doc actions are applied. A change older than the uri's newest local or
                    // applied change is skipped: an incoming t=100 loses to a local change at 150,
                    // while an equal time is applied. The point is recorded even when every change
                    // is skipped.
                    if (!SyncData.ACTION_DOC.equals(change.getString("a")) || time < lastTime(db, uri)) {
                        continue;
                    }
                    final JSONObject data = new JSONObject(change.getString("d"));
                    final long docId = LibraryData.putDoc(db, uri, data, "doc_active");
                    // Links are only added, never removed, so a document keeps the links it has
                    // here even when the other device lacks them.
                    SyncData.putLinks(db, docId, data);
                    // The document as stored now is the base its next local change is told from.
                    try (Cursor c = db.rawQuery("SELECT * FROM docs WHERE doc_id = ?", SyncData.args(docId))) {
                        c.moveToFirst();
                        // Keeps the incoming time rather than now, so lastTime measures later sets
                        // against when the change was made on the other device.
                        addChange(db, uri, SyncData.docData(db, c).toString(), time,
                                SyncData.CHANGE_APPLIED, pointId);
                    }
                    // One set collects the ids from every set of this run, so a document changed
                    // by several sets is reported once.
                    changed.add(docId);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
        return changed;
    }
}
