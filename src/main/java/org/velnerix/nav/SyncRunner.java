package org.velnerix.nav;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import org.velnerix.SyncWorker;

import java.util.UUID;

import cyrenor.android.utils.CyrenorUtils;

/**
 * Queues sync steps (SyncWorker, one SyncTask type each).
 */
public class SyncRunner {

    private static OneTimeWorkRequest step(Data data) {
        return new OneTimeWorkRequest.Builder(SyncWorker.class).setInputData(data).addTag("sync").build();
    }

    private static OneTimeWorkRequest step(int type) {
        return step(new Data.Builder().putInt("type", type).build());
    }

    /**
     * A whole sync as the unique work "sync", one step after another: connect (3), upload books
     * and backup (5), sync changes (4), retry pending book tasks (6), done (2). A failing step
     * ends it. While a sync is queued or running, another is not started.
     */
    public static void run() {
        WorkManager.getInstance(CyrenorUtils.appContext)
                .beginUniqueWork("sync", ExistingWorkPolicy.KEEP, step(3))
                .then(step(5))
                .then(step(4))
                .then(step(6))
                .then(step(2))
                .enqueue();
    }

    /**
     * One document's drive task (taskType 1 upload, 2 download: the reader's retry download of a
     * linked book). Returns the work id, whose output "status" is the SyncStatus code.
     */
    public static UUID runDocTask(long docId, int taskType) {
        final OneTimeWorkRequest request = step(new Data.Builder().putInt("type", 1)
                .putLong("doc_id", docId).putInt("task_type", taskType).build());
        WorkManager.getInstance(CyrenorUtils.appContext).enqueue(request);
        return request.getId();
    }
}
