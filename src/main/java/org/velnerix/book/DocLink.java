/*
 * Holds one row linking a document to a file on an external source, built either from a database
 * cursor or from explicit values. In both cases fileId is taken from the URI's scheme-specific
 * part rather than stored on its own. Only the gdrive scheme is handled: createUri rejects other
 * schemes in debug builds and getDisplayPath throws for them.
 */
package org.velnerix.book;

import android.database.Cursor;
import android.net.Uri;

import org.velnerix.App;

import cyrenor.android.utils.Logger;

public class DocLink { // link to external source
    public static final DocLink[] EMPTY = {};

    public final long linkId;
    public final Uri uri;
    public final long docId;
    public final String fileId;
    public final String fileName;
    public final long fileSize;
    public final long createdTime;
    public final long uploadTime;
    public final boolean broken;

    public DocLink(Cursor cursor) {
        linkId = cursor.getLong(cursor.getColumnIndex("link_id"));
        uri = Uri.parse(cursor.getString(cursor.getColumnIndex("link_uri")));
        docId = cursor.getLong(cursor.getColumnIndex("doc_id"));
        fileId = uri.getSchemeSpecificPart();
        fileSize = cursor.getLong(cursor.getColumnIndex("file_size"));
        fileName = cursor.getString(cursor.getColumnIndex("file_name"));
        createdTime = cursor.getLong(cursor.getColumnIndex("file_created_time"));
        uploadTime = cursor.getLong(cursor.getColumnIndex("file_upload_time"));
        // Only a stored value of exactly 1 marks the link broken; 0 or any other number reads as
        // intact.
        broken = cursor.getInt(cursor.getColumnIndex("link_broken")) == 1;
    }

    public DocLink(long linkId, Uri uri, long docId, long fileSize, String fileName, long createdTime, long uploadTime, boolean broken) {
        this.linkId = linkId;
        this.uri = uri;
        this.docId = docId;
        this.fileId = uri.getSchemeSpecificPart();
        this.fileSize = fileSize;
        this.fileName = fileName;
        this.createdTime = createdTime;
        this.uploadTime = uploadTime;
        this.broken = broken;
    }

    /**
     * In debug builds the arguments are logged and any scheme but gdrive throws; release builds
     * accept any scheme. Uri.fromParts makes an opaque URI whose scheme-specific part is the id,
     * which is how the constructors later recover it as fileId.
     */
    public static Uri createUri(String scheme, String id, String fragment) {
        if (App.DEBUG) {
            Logger.info("DocLink createUri schema: %s, fileId: %s, fragment: %s", scheme, id, fragment);

            if (!scheme.equals("gdrive")) {
                throw new IllegalStateException();
            }
        }
        return Uri.fromParts(scheme, String.valueOf(id), fragment);
    }

    /**
     * Null-safe; the scheme comparison is case-sensitive.
     */
    public static boolean isGdrive(Uri uri) {
        if (uri == null) {
            return false;
        }

        return "gdrive".equals(uri.getScheme());
    }

    public String getScheme() {
        return uri.getScheme();
    }

    public long getDocId() {
        return docId;
    }

    /**
     * Joins a fixed display folder with the stored file name; a non-gdrive link throws
     * IllegalStateException, so callers must check the scheme first.
     */
    public String getDisplayPath() {
        if (isGdrive(uri)) {
            return "GoogleDrive://ReadEra/Books/" + fileName;
        }

        throw new IllegalStateException();
    }

    public long getLinkId() {
        return linkId;
    }

    public Uri getUri() {
        return uri;
    }

    @Override
    public String toString() {
        return "DocLink{" +
                "linkId=" + linkId +
                ", linkUri=" + uri +
                ", docId=" + docId +
                ", fileId='" + fileId + '\'' +
                ", fileSize=" + fileSize +
                ", fileName='" + fileName + '\'' +
                ", createTime=" + createdTime +
                ", uploadTime=" + uploadTime +
                ", isBroken=" + broken +
                '}';
    }
}
