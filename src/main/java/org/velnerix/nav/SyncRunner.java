/*
 * Builds one SyncWorker request per sync step, passing the step number as the int input "type",
 * and enqueues all the steps as a single WorkManager chain.
 */
package org.velnerix.nav;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import org.velnerix.SyncWorker;

import cyrenor.android.utils.CyrenorUtils;

/**
 * Queues sync steps (SyncWorker, one SyncTask type each).
 */
public class SyncRunner {

    /**
     * Every step carries the tag "sync", so all steps of any sync can be observed or cancelled
     * together by that tag. The worker learns which step it runs only from the "type" input.
     */
    private static OneTimeWorkRequest step(int type) {
        return new OneTimeWorkRequest.Builder(SyncWorker.class)
                .setInputData(new Data.Builder().putInt("type", type).build()).addTag("sync").build();
    }

    /**
     * A whole sync as the unique work "sync", one step after another: connect (3), upload books
     * and backup (5), sync changes (4), retry pending book tasks (6), done (2). A failing step
     * ends it. While a sync is queued or running, another is not started.
     */
    public static void run() {
        // The chain is built front to back and enqueued as one unit, so the order of the then()
        // calls is the order in which the steps run.
        WorkManager.getInstance(CyrenorUtils.appContext)
                .beginUniqueWork("sync", ExistingWorkPolicy.KEEP, step(3))
                .then(step(5))
                .then(step(4))
                .then(step(6))
                .then(step(2))
                .enqueue();
    }
}
