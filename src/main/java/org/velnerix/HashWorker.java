package org.velnerix;

import java.util.ArrayList;
import java.util.List;

import org.velnerix.book.Book;
import org.velnerix.book.DocFile;
import org.velnerix.book.DocHash;
import org.velnerix.service.DocHashInfo;

import cyrenor.android.utils.L;
import cyrenor.android.utils.UiHandler;

/**
 * Hashes the documents (plain files, then archive entries) that the database reports without a hash and stores each SHA-1 and MD5
 * through WorkUtils (database work on the UI thread). Runs on a background thread.
 */
public class HashWorker {

    /** Returns the number of documents hashed. */
    public static int hashPending() {
        UiHandler.checkBackgroundThread();
        final DocHashInfo info = new DocHashInfo(DocHashInfo.Source.HASH_WORKER);
        int count = 0;
        try {
            final List<Long> ids = new ArrayList<>(WorkUtils.getCalcDocHashIds());
            ids.addAll(WorkUtils.getCalcZipHashIds());
            for (Long docId : ids) {
                final Book doc = WorkUtils.getDocById(docId);
                if (doc == null) {
                    continue;
                }
                for (DocFile file : doc.getFiles()) {
                    final DocHash hash = DocHash.hashDoc(file);
                    if (hash != null) {
                        WorkUtils.updateDocHash(docId, hash.sha1, hash.md5, info);
                        count++;
                        break;
                    }
                }
            }
        } catch (Throwable t) {
            L.report(t);
        }
        return count;
    }
}
