/*
 * Checks three preconditions in order, each with its own failure status: sync enabled in Prefs
 * (TASK_CANCELED), a connected active network (NETWORK_FAIL) and a default drive (CONNECT_FAIL).
 * When all three hold, the result is a success carrying CONNECT_BEGIN.
 */
package org.velnerix.drive;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.work.ListenableWorker;

import org.velnerix.book.SyncStatus;
import org.velnerix.pref.Prefs;

/**
 * The first step of a sync: sync must be on, the device online and a drive account signed in;
 * otherwise the sync stops here.
 */
class ContextTask extends SyncTask {
    private final Context context;

    ContextTask(Context context) {
        this.context = context;
    }

    @Override
    public ListenableWorker.Result doWork() {
        if (!Prefs.get().syncEnabled) {
            return SyncData.failure(SyncStatus.TASK_CANCELED);
        }
        final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getSystemService can return null; a null manager and a missing active network both count
        // as offline.
        final NetworkInfo network = cm == null ? null : cm.getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            return SyncData.failure(SyncStatus.NETWORK_FAIL);
        }
        if (DriveStorage.getDefaultDrive() == null) {
            return SyncData.failure(SyncStatus.CONNECT_FAIL);
        }
        return SyncData.success(SyncStatus.CONNECT_BEGIN);
    }
}
