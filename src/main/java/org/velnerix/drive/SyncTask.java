/*
 * Base for background sync work. create picks a subclass from the integer "type" in the
 * WorkManager Data, the chosen task's doWork supplies the worker result, and the start, stop and
 * timeout hooks do nothing unless overridden.
 */
package org.velnerix.drive;

import android.content.Context;

import androidx.work.Data;
import androidx.work.ListenableWorker;

public abstract class SyncTask {

    public static SyncTask create(Context context, Data data) {
        // A missing "type" reads as -1 and, like any value outside 1 to 6, yields a NoopTask, so
        // create never returns null.
        switch (data.getInt("type", -1)) {
            case 1:
                return new WorkDataTask(context, data);
            case 2:
                return new IdleTask();
            case 3:
                return new ContextTask(context);
            case 4:
                return new ProgressTask(context);
            case 5:
                return new BackupTask(context);
            case 6:
                return new RetryTask(context);
            default:
                return new NoopTask();
        }
    }

    public void onTimeout() {
    }

    public void onStart() {
    }

    public void onStop() {
    }

    public abstract ListenableWorker.Result doWork();
}
