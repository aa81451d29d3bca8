/*
 * A SAF document that keeps its provider document id so that it can list its children. listFiles
 * queries the tree's child-documents uri with SafUtils.PROJECTION and reads the columns by
 * position. For each row it builds a child entry whose path is this entry's path joined with the
 * child's display name.
 */
package org.velnerix.saf;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.util.ArrayList;
import java.util.List;

/**
 * One entry of the SAF file system: a SafFile that also knows its provider document id, so that
 * the children of a tree document can be listed.
 */
public class SafEntry extends SafFile {
    /**
     * Provider id of this document within the tree of uri; both are needed to build child uris.
     */
    final String documentId;

    public SafEntry(Uri uri, String documentId, String name, String mimeType, long lastModified,
                    long size, String path) {
        super(uri, name, mimeType, lastModified, size, path);
        this.documentId = documentId;
    }

    /**
     * Children of a directory entry, queried from the provider with SafUtils.PROJECTION. Empty for
     * a file or when the provider returns nothing.
     */
    public List<SafEntry> listFiles(ContentResolver resolver) {
        final List<SafEntry> result = new ArrayList<>();
        if (!isDirectory()) {
            return result;
        }

        // Child uris are built against the same tree uri as this entry, so children keep that tree
        // as their base.
        final Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(uri, documentId);
        // try-with-resources closes the cursor on every return, including the early one below.
        try (Cursor c = resolver.query(childrenUri, SafUtils.PROJECTION, null, null, null)) {
            if (c == null) {
                return result;
            }
            while (c.moveToNext()) {
                // Column indices follow PROJECTION's order: 0 id, 1 display name, 2 mime type, 3
                // last modified, 4 size.
                final String childId = c.getString(0);
                final String childName = c.getString(1);
                final Uri childUri = DocumentsContract.buildDocumentUriUsingTree(uri, childId);
                result.add(new SafEntry(childUri, childId, childName, c.getString(2), c.getLong(3),
                        c.getLong(4), new java.io.File(getPath(), childName).getPath()));
            }
        }
        return result;
    }
}
