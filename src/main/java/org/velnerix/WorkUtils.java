/*
 * Runs database reads and writes through UiHandler.post. Each one is wrapped in a FutureTask, and
 * the calling thread blocks in get() until the task has run. Exceptions thrown inside a task come
 * out of get() wrapped in ExecutionException, and interruption while waiting surfaces as
 * InterruptedException. Every method is declared to throw Throwable, so callers must handle both.
 */
package org.velnerix;

import java.util.Collection;
import java.util.concurrent.FutureTask;

import org.velnerix.book.Book;
import org.velnerix.book.DocHash;
import org.velnerix.migrate.Database;
import org.velnerix.service.DocHashInfo;

import cyrenor.android.utils.L;
import cyrenor.android.utils.UiHandler;

class WorkUtils {
    public static void updateDocHash(long docId, String sha1, String md5,
                                     DocHashInfo info) throws Throwable {
        if (App.debugLogging) {
            L.tracef("WorkUtils FutureTask docUpdateHash %d", docId);
        }
        final FutureTask<Object> task = new FutureTask<>(
                new DocHashUpdateTask(docId, sha1, md5, info));
        UiHandler.post(task);
        // get() returns only after the posted task has finished, so the hash is written before
        // this method returns.
        task.get();
    }

    public static void resetDocHash(long docId, DocHash docHash) throws Throwable {
        if (App.debugLogging) {
            L.tracef("WorkUtils FutureTask docUpdateHash %d", docId);
        }
        // DocHashResetTask writes an empty value set for this document under the "docUpdateHash"
        // tag.
        final FutureTask<Object> task = new FutureTask<>(new DocHashResetTask(docId));
        UiHandler.post(task);
        task.get();
    }

    public static Collection<Long> getCalcDocHashIds() throws Throwable {
        if (App.debugLogging) {
            L.trace("WorkUtils FutureTask getCalcDocHashTasks");
        }
        // The database lookup runs on the handler and its collection is handed back through get().
        final FutureTask<Collection<Long>> task = new FutureTask<>(() -> {
            return Database.getInstance().findCalcDocHashIds(true);
        });

        UiHandler.post(task);

        return task.get();
    }

    public static Collection<Long> getCalcZipHashIds() throws Throwable {
        if (App.debugLogging) {
            L.trace("WorkUtils FutureTask getCalcZipHashTasks");
        }
        final FutureTask<Collection<Long>> task = new FutureTask<>(() -> Database.getInstance().findCalcZipHashIds());

        UiHandler.post(task);

        return task.get();
    }

    public static Book getDocById(final long docId) throws Throwable {
        if (App.debugLogging) {
            L.tracef("WorkUtils FutureTask getDocById %d", docId);
        }
        // The second argument is passed to findDocById as false; the book found is returned
        // through get().
        final FutureTask<Book> task = new FutureTask<>(() -> Database.getInstance().findDocById(
                docId, false));

        UiHandler.post(task);

        return task.get();
    }

    // Writes the computed hashes of a document to the database.
    static Void updateDocHashValues(long docId, String sha1, String md5,
                                    DocHashInfo info) throws Exception {
        // Any Throwable, errors included, is rethrown as a RuntimeException, so callers see only
        // one unchecked type.
        try {
            Database.getInstance().updateDocHash(docId, sha1, md5, info);
            return null;
        } catch (Throwable tr) {
            throw new RuntimeException(tr);
        }
    }
}
