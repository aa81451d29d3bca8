/*
 * Hashes one entry of a zip archive by streaming it straight into HashUtils.calcHashes, then wraps
 * the two strings it returns, in that order, in a DocHash.
 */
package org.velnerix.service;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.velnerix.book.DocFile;
import org.velnerix.book.DocHash;

import cyrenor.android.utils.io.HashUtils;

/**
 * Hashes a virtual document: an entry inside an archive, read without extracting it.
 */
public class VirtualDocHasher {

    public static DocHash hash(DocFile doc) throws IOException {
        try (ZipFile zip = new ZipFile(doc.getPath())) {
            final ZipEntry entry = zip.getEntry(doc.getEntryName());
            // A missing entry is reported as an IOException naming the doc's file path;
            // try-with-resources closes the stream and the archive on every path.
            if (entry == null) {
                throw new IOException("no entry " + doc.getFilePath());
            }
            try (InputStream in = zip.getInputStream(entry)) {
                final String[] hashes = HashUtils.calcHashes(in);
                return new DocHash(hashes[0], hashes[1]);
            }
        }
    }
}
