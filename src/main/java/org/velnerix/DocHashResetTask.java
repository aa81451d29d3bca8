/*
 * A Callable that writes an empty ContentValues set to a document's row through updateDocValues,
 * with the tag "docUpdateHash". WorkUtils.resetDocHash posts it to the UI handler and waits for it
 * to finish.
 */
package org.velnerix;

import android.content.ContentValues;

import java.util.concurrent.Callable;

import org.velnerix.migrate.Database;

public final class DocHashResetTask implements Callable<Object> {

    public final long docId;

    public DocHashResetTask(final long docId) {
        this.docId = docId;
    }


    @Override
    public final Object call() throws Exception {
        try {
            final ContentValues values = new ContentValues();

            Database.getInstance().updateDocValues(docId, values,
                    "docUpdateHash");
        } catch (Throwable tr) {
            // Any Throwable leaves this method as a RuntimeException, which FutureTask.get then
            // reports as an ExecutionException.
            throw new RuntimeException(tr);
        }

        return null;
    }

}
