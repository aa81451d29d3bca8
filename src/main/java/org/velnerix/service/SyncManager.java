/*
 * Holds static hooks for sync and backup scheduling. requestSync only sets a volatile flag;
 * runPendingSync, also reached from onResume, consumes it and starts SyncRunner when sync is
 * enabled in Prefs and SyncChecker allows it. scheduleBackup queues a delayed one-time
 * BackupWorker run.
 */
package org.velnerix.service;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

import org.velnerix.App;
import org.velnerix.BackupWorker;
import org.velnerix.nav.SyncChecker;
import org.velnerix.nav.SyncRunner;
import org.velnerix.pref.Prefs;

import cyrenor.android.utils.L;
import cyrenor.android.utils.CyrenorUtils;

public class SyncManager {
    private static volatile boolean pending = false;

    public static void scheduleBackup(final int interval, final TimeUnit timeUnit) {
        WorkManager workManager = WorkManager.getInstance(CyrenorUtils.appContext);
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(BackupWorker.class)
                .setInitialDelay(interval, timeUnit)
                .addTag("backup")
                .build();
        // REPLACE cancels any still-queued unique "backup" work, so repeated calls restart the
        // delay instead of queuing several backups.
        workManager.beginUniqueWork("backup", ExistingWorkPolicy.REPLACE, request).enqueue();
    }

    public static void requestSync() {
        pending = true;
    }

    public static String getTag() {
        return null;
    }

    public static void onResume() {
        runPendingSync();
    }

    public static void onPause() {}

    public static void runPendingSync() {
        if (App.DEBUG) {
            L.info("SyncManager fire");
        }

        if (!pending) { return; }

        // The flag is cleared before the checks, so a request refused by the settings or by
        // SyncChecker is not retried on the next resume.
        pending = false;

        if (Prefs.get().syncEnabled) {
            if (SyncChecker.canSync()) {
                SyncRunner.run();
            }
        }
    }

    public static void onStart() {}

    public static void onStop() {}
}
