/*
 * Succeeds at once with no output data, unlike the other steps, which attach a status.
 */
package org.velnerix.drive;

import androidx.work.ListenableWorker;

/**
 * An unknown step: nothing to do.
 */
class NoopTask extends SyncTask {

    @Override
    public ListenableWorker.Result doWork() {
        return ListenableWorker.Result.success();
    }
}
