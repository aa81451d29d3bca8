package org.velnerix;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import org.json.JSONException;
import org.json.JSONObject;
import org.velnerix.migrate.Database;
import org.velnerix.service.LibraryData;
import org.velnerix.service.ZipUtils;

import java.io.File;
import java.io.IOException;

import cyrenor.android.utils.CyrenorUtils;
import cyrenor.android.utils.L;

/**
 * The "backup" work (SyncManager.scheduleBackup): writes the library as JSON into a zip in the
 * backup folder. restore loads such a zip back, older forms included.
 */
public class BackupWorker extends Worker {

    /** The zip entry that holds the library JSON. */
    public static final String ENTRY = "library.json";

    public BackupWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    public static File getBackupDir() {
        return new File(CyrenorUtils.appContext.getFilesDir(), "backups");
    }

    @NonNull
    @Override
    public Result doWork() {
        try {
            final File file = writeBackup();
            return Result.success(new Data.Builder().putString("file", file.getAbsolutePath()).build());
        } catch (Exception e) {
            L.error(e);
            return Result.failure();
        }
    }

    /** Writes backup-TIME.zip into the backup folder and returns it. */
    public static File writeBackup() throws JSONException, IOException {
        final JSONObject backup = LibraryData.backup(Database.getInstance().getDatabase());
        final File dir = getBackupDir();
        dir.mkdirs();
        final File file = new File(dir, "backup-" + System.currentTimeMillis() + ".zip");
        if (!ZipUtils.writeTextToZip(file, ENTRY, backup.toString())) {
            file.delete();
            throw new IOException("backup not written: " + file);
        }
        L.infof("BackupWorker wrote %s", file.getAbsolutePath());
        return file;
    }

    /** Loads a backup zip into the library. */
    public static void restore(File zip) throws JSONException, IOException {
        final String text = ZipUtils.readZipEntry(zip, ENTRY);
        if (text == null) {
            throw new IOException("no backup in " + zip);
        }
        LibraryData.restore(Database.getInstance().getDatabase(), new JSONObject(text));
    }
}
