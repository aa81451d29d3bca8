/*
 * Runs one upload or download taken from WorkManager input data, and records it as a row in the
 * tasks table before running it. doWork first needs a default drive. It then inserts the row,
 * reports the sync status and runs the task through SyncData.runTask. Only on success does it
 * delete that row and post a DocsChangedEvent for the single document.
 */
package org.velnerix.drive;

import android.content.ContentValues;
import android.content.Context;

import androidx.work.Data;
import androidx.work.ListenableWorker;

import org.velnerix.book.DocTask;
import org.velnerix.book.SyncStatus;
import org.velnerix.event.DocsChangedEvent;
import org.velnerix.service.DocHashInfo;

import java.util.Collections;

import cyrenor.android.utils.L;
import de.greenrobot.event.EventBus;

/**
 * One document's task given in the work data ("doc_id", "task_type": 1 upload, 2 download). It is
 * kept in the tasks table until it goes through, so a later sync runs it again (RetryTask).
 */
class WorkDataTask extends SyncTask {
    private final DocTask task;

    WorkDataTask(Context context, Data data) {
        // A missing key falls back to 0, for the id as well as the type.
        task = new DocTask(data.getLong(SyncData.KEY_DOC_ID, 0), data.getInt(SyncData.KEY_TASK_TYPE, 0));
    }

    @Override
    public ListenableWorker.Result doWork() {
        final CloudDrive drive = DriveStorage.getDefaultDrive();
        if (drive == null) {
            // No row is written in this case, so nothing is left behind for a retry.
            return SyncData.failure(SyncStatus.CONNECT_FAIL);
        }
        final long time = System.currentTimeMillis();
        final ContentValues values = new ContentValues();
        values.put("doc_id", task.docId);
        values.put("task_type", task.type);
        values.put("task_time", time);
        // The row is written before the task runs, so a failure or crash leaves it in place. The
        // generated row id is what the delete below matches; insertOrThrow throws instead of
        // returning -1.
        task.setIdAndTime(SyncData.db().insertOrThrow("tasks", null, values), time);

        // Any type other than upload is reported as a download.
        SyncData.status(task.type == SyncData.TASK_UPLOAD ? SyncStatus.UPLOAD_BOOKS : SyncStatus.DOWNLOAD_BOOKS);
        try {
            if (SyncData.runTask(drive, task)) {
                SyncData.db().delete("tasks", "task_id = ?", SyncData.args(task.getTaskId()));
                EventBus.getDefault().post(new DocsChangedEvent(0, Collections.singleton(task.docId),
                        DocHashInfo.Source.DOWNLOADER));
                return SyncData.success(SyncStatus.TASK_DONE);
            }
        } catch (Exception e) {
            L.error(e);
        }
        // Reached when runTask returns false or throws; in both cases the tasks row stays.
        return SyncData.failure(SyncStatus.STORAGE_FAIL);
    }
}
