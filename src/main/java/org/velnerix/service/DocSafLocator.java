/*
 * Resolves a document's file through SafStorage, passing both the stored SAF uri and the file path
 * so either can locate it.
 */
package org.velnerix.service;

import org.velnerix.book.DocFile;
import org.velnerix.saf.SafFile;
import org.velnerix.saf.SafStorage;

/**
 * Finds a document's file through SAF: by its recorded document uri, else by its path under a
 * granted folder tree.
 */
public class DocSafLocator {

    public static SafFile findSafFile(DocFile doc) {
        return SafStorage.instance().resolve(doc.getSafUri(), doc.getFilePath());
    }
}
