/*
 * Runs as one sync step and needs a default drive. While the local changes table is empty it first
 * restores the drive's newest backup. It then uploads every active unlinked book through
 * SyncData.uploadDoc, and finally uploads the newest local backup zip unless a backup of that name
 * is already on the drive. On both sides, newest means the greatest file name in string order. Any
 * exception after the drive check ends the step with STORAGE_FAIL.
 */
package org.velnerix.drive;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import androidx.work.ListenableWorker;

import com.google.api.services.drive.Drive;

import org.velnerix.BackupWorker;
import org.velnerix.book.SyncStatus;
import org.velnerix.event.DocsChangedEvent;
import org.velnerix.service.DocHashInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import cyrenor.android.utils.L;
import de.greenrobot.event.EventBus;

/**
 * Backs the library up to the drive: every active book that has no drive link yet is uploaded
 * (and linked), then the newest local backup, unless the drive has it already. On this device's
 * first sync (no change recorded yet) the drive's newest backup is first downloaded into the backup
 * folder and restored into the library.
 */
class BackupTask extends SyncTask {
    BackupTask(Context context) {
    }

    @Override
    public ListenableWorker.Result doWork() {
        final CloudDrive drive = DriveStorage.getDefaultDrive();
        if (drive == null) {
            return SyncData.failure(SyncStatus.CONNECT_FAIL);
        }
        try {
            // The restore happens only while the changes table is empty; once any change row
            // exists, later runs skip it.
            if (DatabaseUtils.queryNumEntries(SyncData.db(), "changes") == 0) {
                SyncData.status(SyncStatus.DOWNLOAD_BACKUPS);
                restoreNewest(drive);
            }
            SyncData.status(SyncStatus.UPLOAD_BOOKS);
            // The ids are collected and the cursor is closed before any upload, since uploadDoc
            // writes links rows that this query reads.
            final List<Long> ids = new ArrayList<>();
            // doc_active = 1 with no links row selects the active books not yet on the drive,
            // taken in id order.
            try (Cursor c = SyncData.db().rawQuery("SELECT doc_id FROM docs WHERE doc_active = ?"
                    + " AND doc_id NOT IN (SELECT doc_id FROM links) ORDER BY doc_id", SyncData.args(1))) {
                while (c.moveToNext()) {
                    ids.add(c.getLong(0));
                }
            }
            // The result is not checked: a book with no plain file on storage makes uploadDoc
            // return false, stays unlinked and is tried again on the next run.
            for (long docId : ids) {
                SyncData.uploadDoc(drive, docId);
            }

            SyncData.status(SyncStatus.UPLOAD_BACKUPS);
            final File[] backups = BackupWorker.getBackupDir().listFiles();
            File newest = null;
            // listFiles returns null when the folder is missing or unreadable; newest then stays
            // null and nothing is uploaded.
            for (int i = 0; backups != null && i < backups.length; i++) {
                // Compares names as strings, so of backup-2 and backup-10 it picks backup-2; the
                // names have to sort in creation order for this to find the newest.
                if (newest == null || backups[i].getName().compareTo(newest.getName()) > 0) {
                    newest = backups[i];
                }
            }
            // The check is by name only: a drive file with the same name counts as already backed
            // up, whatever its content.
            if (newest != null && !onDrive(drive, newest.getName())) {
                drive.upload(CloudDrive.BACKUPS, newest.getName(), newest);
            }
            return SyncData.success(SyncStatus.TASK_DONE);
        } catch (Exception e) {
            L.error(e);
            return SyncData.failure(SyncStatus.STORAGE_FAIL);
        }
    }

    private static void restoreNewest(CloudDrive drive) throws Exception {
        Drive.File newest = null;
        for (Drive.File file : drive.list(CloudDrive.BACKUPS)) {
            // Uses the same string order as the local pick in doWork.
            if (newest == null || file.name.compareTo(newest.name) > 0) {
                newest = file;
            }
        }
        if (newest == null) {
            return;
        }
        final File zip = new File(BackupWorker.getBackupDir(), newest.name);
        // Creates the backup folder if it is missing, since download writes its temp file next to
        // zip.
        zip.getParentFile().mkdirs();
        drive.download(newest.id, zip);
        BackupWorker.restore(zip);
        // Posted only after restore returns; a failure earlier throws out to doWork, and then no
        // event is sent.
        EventBus.getDefault().post(new DocsChangedEvent(0, null, DocHashInfo.Source.DOWNLOADER));
    }

    private static boolean onDrive(CloudDrive drive, String name) {
        // Lists the backups folder again on every call; a matching name anywhere in the folder
        // counts.
        for (Drive.File file : drive.list(CloudDrive.BACKUPS)) {
            if (file.name.equals(name)) {
                return true;
            }
        }
        return false;
    }
}
