/*
 * Computes and compares a document's SHA-1 and MD5 pair. hashDoc picks the route: virtual
 * documents go through VirtualDocHasher, a readable path on disk is hashed directly, and otherwise
 * the file is looked up through the storage access framework unless that is unavailable. hashFile
 * and hashOf are static synchronized, so they share the class lock and only one hash is computed
 * at a time. Each failure ends in null rather than an exception, after logging.
 */
package org.velnerix.book;

import java.io.File;
import java.io.IOException;

import org.velnerix.App;
import org.velnerix.exception.CalcFileHashException;
import org.velnerix.exception.FileReadException;
import org.velnerix.saf.SafFile;
import org.velnerix.saf.SafManager;
import org.velnerix.service.DocSafLocator;
import org.velnerix.service.VirtualDocHasher;
import org.velnerix.nav.StorageAccess;

import cyrenor.android.utils.Logger;
import cyrenor.android.utils.io.HashUtils;
import cyrenor.android.utils.io.CyrenorFileUtils;

public class DocHash {
    public final String md5;
    public final String sha1;

    public DocHash(String sha1, String md5) {
        this.sha1 = sha1;
        this.md5 = md5;
    }

    /**
     * Read errors are logged as a warning when the file cannot be read at all and as an error
     * otherwise; either way the caller gets null.
     */
    synchronized private static DocHash hashOf(DocFile docFile) {
        try {
            return VirtualDocHasher.hash(docFile);
        } catch (IOException e) {
            File f = new File(docFile.getFilePath());

            if (isUnreadable(f)) {
                Logger.warn(new FileReadException(f.getAbsolutePath(), e));
            } else {
                Logger.error(new CalcFileHashException(f.getAbsolutePath(), e));
            }

            return null;
        }
    }

    synchronized public static DocHash hashFile(File file) {
        try {
            String[] hashes;
            // SAF-backed files are hashed through SafManager and plain files through HashUtils.
            // Index 0 of the result is taken as SHA-1 and index 1 as MD5, matching the
            // constructor's argument order.
            if (file instanceof SafFile) {
                SafFile safFile = (SafFile) file;
                hashes = SafManager.getInstance().calcHashes(safFile);
            } else {
                hashes = HashUtils.calcHashes(file);
            }
            return new DocHash(hashes[0], hashes[1]);
        } catch (IOException e) {
            if (isUnreadable(file)) {
                Logger.warn(new FileReadException(file.getAbsolutePath(), e));
            } else {
                Logger.error(new CalcFileHashException(file.getAbsolutePath(), e));
            }

            return null;
        }
    }

    public static DocHash hashDoc(DocFile doc) {
        if (doc.isVirtual()) {
            return hashOf(doc);
        }

        File file = new File(doc.getFilePath());

        // A missing or unreadable path does not return here but falls through to the SAF lookup
        // below.
        if (file.exists() && file.canRead()) {
            return hashFile(file);
        }

        if (StorageAccess.isSafUnavailable()) {
            if(App.DEBUG) {
                Logger.debug("DocHash cannot read: %s", doc.getFilePath());
            }

            return null;
        } // attempt to read via saf

        SafFile safFile = DocSafLocator.findSafFile(doc);
        if (safFile == null) {
            if(App.DEBUG) {
                Logger.debug("DocHash cannot find safFile: %s", doc.getFilePath());
            }

            return null;
        }

        return hashFile(safFile);
    }

    /**
     * Returns the given pair untouched only when both digests are present; if either is null the
     * document is hashed again, which may yield null.
     */
    public static DocHash hashOrCached(DocFile file, DocHash docHash) {
        if (docHash.md5 != null && docHash.sha1 != null) {
            return docHash;
        } else {
            return hashDoc(file);
        }
    }

    private static boolean isUnreadable(File javaFile) {
        if (javaFile instanceof SafFile) {
            SafFile file = (SafFile) javaFile;
            return SafManager.getInstance().isUnreadable(file);
        } else {
            // A plain file counts as unreadable when even its first byte cannot be read.
            return CyrenorFileUtils.readFirstByte(javaFile) == null;
        }
    }

    /**
     * True when the text equals either digest, so callers may pass an SHA-1 or an MD5 string; null
     * or empty never matches.
     */
    public boolean matches(String hash) {
        if (hash == null || hash.isEmpty()) {
            return false;
        }

        if (this.sha1 != null && sha1.equals(hash)) {
            return true;
        }

        if (this.md5 != null && md5.equals(hash)) {
            return true;
        }

        return false;
    }

    /**
     * Only the SHA-1 decides validity; the MD5 plays no part.
     */
    public boolean isValid() {
        if (HashUtils.isValidHash(sha1)) {
            return true;
        }

        return false;
    }

    @Override
    public String toString() {
        return "DocHash{sha1='" + sha1 + "', md5='" + md5 + "'}";
    }
}
