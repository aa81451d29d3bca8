/*
 * Wraps one Source value that names where a document change came from; the collection, favorite
 * and list edits in this package report UNSPECIFIED.
 */
package org.velnerix.service;

/**
 * Says where a change to documents came from (the source that library events carry), so that
 * the library screen can tell background updates from the user's own.
 */
public class DocHashInfo {

    public enum Source {
        UNSPECIFIED, LAZY_PARSER, FILES_SCAN, HASH_WORKER, DOWNLOADER, READING
    }

    public final Source source;

    public DocHashInfo(Source source) {
        this.source = source;
    }

    @Override
    public String toString() {
        return "DocHashInfo{" + source + "}";
    }
}
