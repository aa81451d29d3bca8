package org.velnerix;

import java.util.concurrent.Callable;

import org.velnerix.service.DocHashInfo;

/**
 * Stores a document's computed SHA-1 and MD5 (the counterpart of DocHashResetTask); run on the UI
 * thread through WorkUtils.updateDocHash.
 */
final class DocHashUpdateTask implements Callable<Object> {
    private final long docId;
    private final String sha1;
    private final String md5;
    private final DocHashInfo info;

    DocHashUpdateTask(long docId, String sha1, String md5, DocHashInfo info) {
        this.docId = docId;
        this.sha1 = sha1;
        this.md5 = md5;
        this.info = info;
    }

    @Override
    public Object call() throws Exception {
        return WorkUtils.updateDocHashValues(docId, sha1, md5, info);
    }
}
