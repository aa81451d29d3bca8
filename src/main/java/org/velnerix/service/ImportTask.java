/*
 * Wraps one document import as a Callable: the constructor stores every argument in a final field,
 * and call passes them unchanged to ImportWorker.importDocument, returning null because the import
 * yields no value.
 */
package org.velnerix.service;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

import org.velnerix.book.IncomingDoc;

public final class ImportTask implements Callable {
    public final File file;
    public final IncomingDoc document;
    public final List items;
    public final String name;
    public final boolean keepOriginal;
    public final boolean replaceExisting;
    public final DocHashInfo callback;

    public ImportTask(File file, IncomingDoc document, List items, String name, boolean keepOriginal, boolean replaceExisting, DocHashInfo callback) {
        this.file = file;
        this.document = document;
        this.items = items;
        this.name = name;
        this.keepOriginal = keepOriginal;
        this.replaceExisting = replaceExisting;
        this.callback = callback;
    }

    @Override
    public final Object call() throws Exception {
        ImportWorker.importDocument(file, document, items, name, keepOriginal, replaceExisting, callback);
        return null;
    }
}
