/*
 * Needs a default drive. It loads every row of the tasks table ordered by task_time and runs each
 * through SyncData.runTask. A task that returns true is deleted; one that returns false or throws
 * stays for the next run. One failure does not stop the rest, but the step then ends with
 * STORAGE_FAIL instead of TASK_DONE.
 */
package org.velnerix.drive;

import android.content.Context;
import android.database.Cursor;

import androidx.work.ListenableWorker;

import org.velnerix.book.DocTask;
import org.velnerix.book.SyncStatus;

import java.util.ArrayList;
import java.util.List;

import cyrenor.android.utils.L;

/**
 * Runs again the per-document tasks that are still pending (their earlier run failed), oldest
 * first; each one that goes through is removed.
 */
class RetryTask extends SyncTask {

    RetryTask(Context context) {
    }

    @Override
    public ListenableWorker.Result doWork() {
        final CloudDrive drive = DriveStorage.getDefaultDrive();
        if (drive == null) {
            return SyncData.failure(SyncStatus.CONNECT_FAIL);
        }
        final List<DocTask> tasks = new ArrayList<>();
        // All rows are read and the cursor is closed before any task runs, since a successful task
        // deletes its row from this same table.
        try (Cursor c = SyncData.db().rawQuery("SELECT * FROM tasks ORDER BY task_time", null)) {
            while (c.moveToNext()) {
                tasks.add(new DocTask(c));
            }
        }
        boolean failed = false;
        for (DocTask task : tasks) {
            try {
                if (SyncData.runTask(drive, task)) {
                    SyncData.db().delete("tasks", "task_id = ?", SyncData.args(task.getTaskId()));
                    continue;
                }
            } catch (Exception e) {
                L.error(e);
            }
            failed = true;
        }
        return failed ? SyncData.failure(SyncStatus.STORAGE_FAIL) : SyncData.success(SyncStatus.TASK_DONE);
    }
}
