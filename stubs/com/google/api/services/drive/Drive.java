package com.google.api.services.drive;

import android.content.Context;
import android.preference.PreferenceManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the Google Drive REST client (com.google.api.services.drive.Drive) and its server:
 * the account's drive is a local folder. Each file lives as root/folder/id/name, so it keeps the id
 * the client is given, its folder, name, size and creation time. The folder holding every
 * account's drive is the path under "drive_folder" in the app's default SharedPreferences, else
 * files/gdrive; two devices share a drive when they are given the same folder.
 */
public class Drive {

    /** A file's metadata. */
    public static class File {
        public final String id;
        public final String folder;
        public final String name;
        public final long size;
        public final long createdTime;

        File(String folder, java.io.File data) {
            this.id = data.getParentFile().getName();
            this.folder = folder;
            this.name = data.getName();
            this.size = data.length();
            // createdTime here is the stored copy's last-modified time, so it changes whenever
            // that file is rewritten, unlike Drive's createdTime, which stays fixed from the
            // file's creation.
            this.createdTime = data.lastModified();
        }
    }

    private final java.io.File root;

    public Drive(java.io.File root) {
        this.root = root;
    }

    /** The drive of one account. */
    public static Drive forAccount(Context context, String accountName) {
        final String folder = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("drive_folder", null);
        final java.io.File base = folder != null ? new java.io.File(folder)
                : new java.io.File(context.getFilesDir(), "gdrive");
        return new Drive(new java.io.File(base, accountName));
    }

    /** The files of one folder, oldest first. */
    public List<File> list(String folder) {
        final List<File> files = new ArrayList<>();
        final java.io.File[] ids = new java.io.File(root, folder).listFiles();
        if (ids == null) {
            return files;
        }
        for (java.io.File id : ids) {
            final java.io.File[] data = id.listFiles();
            if (data != null && data.length == 1) {
                files.add(new File(folder, data[0]));
            }
        }
        files.sort((a, b) -> Long.compare(a.createdTime, b.createdTime));
        return files;
    }

    /** Uploads a copy of content as a new file; returns its metadata with its new id. */
    public File create(String folder, String name, java.io.File content) throws IOException {
        final java.io.File dir = new java.io.File(new java.io.File(root, folder),
                UUID.randomUUID().toString().replace("-", ""));
        if (!dir.mkdirs()) {
            throw new IOException("drive: cannot create " + dir);
        }
        final java.io.File data = new java.io.File(dir, name);
        try (InputStream in = new FileInputStream(content); OutputStream out = new FileOutputStream(data)) {
            copy(in, out);
        }
        return new File(folder, data);
    }

    /** Writes the file's content to out; FileNotFoundException when the drive has no such file. */
    public void download(String id, OutputStream out) throws IOException {
        final java.io.File[] folders = root.listFiles();
        if (folders != null) {
            for (java.io.File folder : folders) {
                final java.io.File[] data = new java.io.File(folder, id).listFiles();
                if (data != null && data.length == 1) {
                    try (InputStream in = new FileInputStream(data[0])) {
                        copy(in, out);
                    }
                    return;
                }
            }
        }
        throw new FileNotFoundException("drive: no file " + id);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        final byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }
}
