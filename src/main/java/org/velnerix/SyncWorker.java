package org.velnerix;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.WorkInfo;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import org.velnerix.drive.SyncTask;

/**
 * Runs one sync step: the SyncTask that the input data's "type" names (SyncRunner queues them).
 */
public class SyncWorker extends Worker {
    private volatile SyncTask task;

    public SyncWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        task = SyncTask.create(getApplicationContext(), getInputData());
        task.onStart();
        return task.doWork();
    }

    @Override
    public void onStopped() {
        final SyncTask current = task;
        if (current == null) {
            return;
        }
        if (getStopReason() == WorkInfo.STOP_REASON_TIMEOUT) {
            current.onTimeout();
        } else {
            current.onStop();
        }
    }
}
