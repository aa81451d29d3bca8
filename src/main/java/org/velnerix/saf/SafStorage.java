/*
 * A stateless singleton that looks documents up and checks readability through the current
 * SafFileSystem, answering null or false while none is registered.
 */
package org.velnerix.saf;

import android.net.Uri;

/**
 * Resolves a document's file through SAF when it cannot be read by its path.
 */
public class SafStorage {
    private static final SafStorage INSTANCE = new SafStorage();

    public static SafStorage instance() {
        return INSTANCE;
    }

    /** The SAF file for a document uri or a path under a granted tree, or null. */
    public SafFile resolve(Uri safUri, String path) {
        final SafFileSystem fs = SafFileSystem.instance();
        if (fs == null) {
            return null;
        }
        return fs.find(safUri, path);
    }

    public boolean canRead(SafFile file) {
        final SafFileSystem fs = SafFileSystem.instance();
        // Only a SafEntry can be checked; any other SafFile is reported as unreadable.
        return fs != null && file instanceof SafEntry && fs.isReadable((SafEntry) file);
    }
}
