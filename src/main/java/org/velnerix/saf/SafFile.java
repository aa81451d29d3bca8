/*
 * A java.io.File whose path is only a label. Name, type, time, size and existence come from values
 * fixed at construction, and the uri is what reaches the document. getName falls back to the
 * path's last element when no name was given. A document counts as a directory only when its mime
 * type is the SAF directory type.
 */
package org.velnerix.saf;

import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.File;

/**
 * A document reached through the Storage Access Framework. Its path is the file-system path that
 * the document stands for; name, type, time and size come from the provider, not from the disk.
 */
public class SafFile extends File {
    public final Uri uri;
    final String name;
    final String mimeType;
    final long lastModified;
    final long size;

    public SafFile(Uri uri, String name, String mimeType, long lastModified, long size, String path) {
        super(path);
        this.uri = uri;
        this.name = name;
        this.mimeType = mimeType;
        this.lastModified = lastModified;
        this.size = size;
    }

    public Uri getUri() {
        return uri;
    }

    @Override
    public String getName() {
        return name != null ? name : super.getName();
    }

    @Override
    public boolean isDirectory() {
        return DocumentsContract.Document.MIME_TYPE_DIR.equals(mimeType);
    }

    @Override
    public boolean isFile() {
        // Anything not of the directory mime type, a null type included, counts as a file.
        return !isDirectory();
    }

    @Override
    public boolean exists() {
        // Reports true without touching the disk or the provider, whatever the path.
        return true;
    }

    @Override
    public long lastModified() {
        return lastModified;
    }

    @Override
    public long length() {
        return size;
    }

    @Override
    public String toString() {
        return getPath() + " <" + uri + ">";
    }
}
