/*
 * Converts a document id to and from an opaque URI of the form notes:42, and names the preference
 * keys kept for each group.
 */
package org.velnerix.book;

import android.net.Uri;

/**
 * The notes of one book (docId), or of all books (docId 0); travels as a "notes:" URI.
 */
public class NoteGroup {
    private static final String SCHEME = "notes";

    public final long docId;

    public NoteGroup(long docId) {
        this.docId = docId;
    }

    public static NoteGroup fromUri(Uri uri) {
        if (!SCHEME.equals(uri.getScheme())) {
            throw new IllegalArgumentException("not a note group: " + uri);
        }
        // The scheme-specific part must be a decimal long, else NumberFormatException; e.g.
        // notes:42 gives docId 42.
        return new NoteGroup(Long.parseLong(uri.getSchemeSpecificPart()));
    }

    public Uri toUri() {
        return Uri.fromParts(SCHEME, String.valueOf(docId), null);
    }

    /**
     * Suffix of the preference keys kept per group.
     */
    public String getPrefKey() {
        // E.g. docId 0 gives .all and docId 42 gives .42.
        return docId == 0 ? ".all" : "." + docId;
    }

    @Override
    public String toString() {
        return "NoteGroup{docId=" + docId + '}';
    }
}
