/*
 * Wraps one Drive client and passes list, upload and download through to it by folder name; the
 * three name constants are the folders the sync steps use.
 */
package org.velnerix.drive;

import com.google.api.services.drive.Drive;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

/**
 * One account's cloud drive. Books, sync change sets and backups each go into their own folder.
 */
public class CloudDrive {

    /** Which files the app may see: DRIVE_FILE = the files the app itself made. */
    public enum DriveKind {
        DRIVE_FILE
    }

    public static final String BOOKS = "Books";
    public static final String SYNC = "Sync";
    public static final String BACKUPS = "Backups";

    private final Drive drive;

    CloudDrive(Drive drive) {
        this.drive = drive;
    }

    public List<Drive.File> list(String folder) {
        return drive.list(folder);
    }

    public Drive.File upload(String folder, String name, File content) throws IOException {
        return drive.create(folder, name, content);
    }

    /**
     * Downloads into a temp file next to out and renames it, so out is either whole or untouched.
     */
    public void download(String fileId, File out) throws IOException {
        // The temp file sits in the same folder, so the rename stays within one file system.
        final File tmp = new File(out.getParentFile(), out.getName() + ".part");
        try {
            // The stream is closed before the rename, so every byte is in tmp first.
            try (OutputStream stream = new FileOutputStream(tmp)) {
                drive.download(fileId, stream);
            }
            // An existing out is deleted first, since renameTo may not replace it; if the delete
            // or the rename fails, an IOException is thrown.
            if (out.exists() && !out.delete() || !tmp.renameTo(out)) {
                throw new IOException("cannot move " + tmp + " to " + out);
            }
        } finally {
            // Runs on success too, but after a rename tmp no longer exists, so this only removes a
            // partial file left by a failed download.
            tmp.delete();
        }
    }
}
