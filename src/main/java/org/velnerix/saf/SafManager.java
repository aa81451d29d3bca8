/*
 * Hash and readability checks for SAF files, routed through SafFileSystem and SafStorage.
 */
package org.velnerix.saf;

import java.io.IOException;
import java.io.InputStream;

import cyrenor.android.utils.io.HashUtils;

/**
 * Reads SAF files for hashing.
 */
public class SafManager {
    private static final SafManager INSTANCE = new SafManager();

    public static SafManager getInstance() {
        return INSTANCE;
    }

    /** [0] = SHA-1, [1] = MD5 of the document's bytes. */
    public String[] calcHashes(SafFile file) throws IOException {
        // The file must be a SafEntry because of the cast; the stream is closed whether hashing
        // returns or throws.
        try (InputStream in = SafFileSystem.instance().openInputStream((SafEntry) file)) {
            return HashUtils.calcHashes(in);
        }
    }

    public boolean isUnreadable(SafFile file) {
        // A file that is not a SafEntry, or one checked before SafFileSystem starts, counts as
        // unreadable.
        return !SafStorage.instance().canRead(file);
    }
}
