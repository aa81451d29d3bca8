/*
 * Maps SAF document uris back to file-system paths for two providers, external storage and
 * downloads, and fixes the column order used when documents are queried. Any other authority gives
 * null, and so does an unknown volume or a download id without the raw prefix.
 */
package org.velnerix.saf;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;

import java.io.File;

/**
 * Column set and path helpers for SAF documents.
 */
public class SafUtils {

    /** Order: document id, display name, mime type, last modified, size (SafFileSystemImpl.load). */
    public static final String[] PROJECTION = {
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_MIME_TYPE,
            DocumentsContract.Document.COLUMN_LAST_MODIFIED,
            DocumentsContract.Document.COLUMN_SIZE,
    };

    private static final String EXTERNAL_STORAGE_AUTHORITY = "com.android.externalstorage.documents";
    private static final String DOWNLOADS_AUTHORITY = "com.android.providers.downloads.documents";

    /**
     * The file-system path a document uri stands for, or null when it cannot be told (then the
     * caller synthesises one). External-storage ids "volume:relative" map onto the volume's
     * directory; "raw:" download ids carry the path itself.
     */
    public static String getFilePath(Uri uri, Context context) {
        final String authority = uri.getAuthority();
        final String documentId = DocumentsContract.getDocumentId(uri);

        if (DOWNLOADS_AUTHORITY.equals(authority)) {
            // Download ids without the prefix carry no path, so none can be derived.
            return documentId.startsWith("raw:") ? documentId.substring(4) : null;
        }
        if (!EXTERNAL_STORAGE_AUTHORITY.equals(authority)) {
            return null;
        }

        // The id is split at the first colon only: "primary:Books/a:b.pdf" gives volume "primary"
        // and relative part "Books/a:b.pdf".
        final int colon = documentId.indexOf(':');
        // An id without a colon names a whole volume, and its relative part is empty.
        final String volume = colon == -1 ? documentId : documentId.substring(0, colon);
        final String relative = colon == -1 ? "" : documentId.substring(colon + 1);

        final File base = getVolumeDir(volume, context);
        if (base == null) {
            return null;
        }
        // An empty relative part means the volume root itself, so "primary:" maps to the external
        // storage directory.
        return relative.isEmpty() ? base.getPath() : new File(base, relative).getPath();
    }

    private static File getVolumeDir(String volume, Context context) {
        // The primary volume maps to the shared external storage directory on every API level.
        if ("primary".equalsIgnoreCase(volume)) {
            return Environment.getExternalStorageDirectory();
        }
        // Other volumes are matched by uuid, which needs StorageVolume.getDirectory from Android R
        // on; earlier versions get null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            final StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            if (sm != null) {
                for (StorageVolume v : sm.getStorageVolumes()) {
                    // The comparison ignores case, so the id's volume part matches the uuid
                    // whatever the case of its letters.
                    if (volume.equalsIgnoreCase(v.getUuid()) && v.getDirectory() != null) {
                        return v.getDirectory();
                    }
                }
            }
        }
        return null;
    }
}
