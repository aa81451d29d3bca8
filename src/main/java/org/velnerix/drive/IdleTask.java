/*
 * Does no work and always succeeds, returning FINISHED_ALL as its status data.
 */
package org.velnerix.drive;

import androidx.work.ListenableWorker;

import org.velnerix.book.SyncStatus;

/**
 * The last step of a sync: every step before it went through, so the sync goes idle.
 */
class IdleTask extends SyncTask {

    @Override
    public ListenableWorker.Result doWork() {
        return SyncData.success(SyncStatus.FINISHED_ALL);
    }
}
