/*
 * Queues single-document reads and writes on DocsLoader.LIBRARY and answers each through an event
 * posted with DocsLoader.post. The annotation updates and restoreDoc share change, which runs the
 * job, reports any failure, evicts the document from DocsCache and posts DocsChangedEvent.
 * reloadDoc, trashDocs and moveDocs schedule their own work on the same executor. Every method
 * returns before its work runs, so a caller matches the returned request id against the id in the
 * event that arrives later.
 */
package org.velnerix.service;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.velnerix.book.Book;
import org.velnerix.book.DocFile;
import org.velnerix.book.LangInfo;
import org.velnerix.book.Review;
import org.velnerix.codec.position.BookPosition;
import org.velnerix.codec.position.PagePosition;
import org.velnerix.core.DocsCache;
import org.velnerix.event.DocsChangedEvent;
import org.velnerix.event.DocsDeletedEvent;
import org.velnerix.event.DocsMovedEvent;
import org.velnerix.event.DocsLoadedEvent;
import org.velnerix.migrate.Database;

import cyrenor.android.utils.L;

/**
 * Background reads and writes of single documents for the library screen. Each call returns a
 * request id that the answering event carries (DocsLoadedEvent for reloadDoc, DocsChangedEvent
 * for the updates).
 *
 * The update calls work on an annotation-list row, a document holding the one bookmark,
 * citation, note or review it shows: with annId 0 that annotation is removed; with its former id
 * it is written back (the undo).
 */
public class DocsService {

    /**
     * A unit of database work run on the library executor with the open SQLiteDatabase; change
     * reports whatever it throws and does not pass it on to the caller.
     */
    public interface Job {
        void run(SQLiteDatabase sql) throws Exception;
    }

    /**
     * The request id is taken on the caller's thread and returned at once. The eviction and the
     * DocsChangedEvent follow the job even when the job threw, so listeners always get an answer
     * and reload whatever the database holds by then.
     */
    private static int change(final long docId, final Job job) {
        final int id = DocsLoader.nextRequestId();
        DocsLoader.LIBRARY.execute(() -> {
            try {
                job.run(Database.getInstance().getDatabase());
            } catch (Throwable t) {
                // The failure is swallowed here so that the eviction and the event below still
                // run; change opens no transaction around the job.
                L.report(t);
            }
            // Eviction comes before the post, so a listener that reloads the document in answer to
            // the event cannot be given the cached copy from before the change.
            DocsCache.remove(docId);
            DocsLoader.post(new DocsChangedEvent(id, Collections.singleton(docId), DocHashInfo.Source.UNSPECIFIED));
        });
        return id;
    }

    /**
     * The two cases of the class comment play out over doc.pages. With annId 0, every page's
     * bookmark row is deleted by its id. Otherwise only the page whose id equals annId is written
     * back; e.g. annId 42 with pages {42} inserts one row with bookmark_id 42. If no page matches,
     * nothing is written, but the event is still posted.
     */
    public static int updateBookmarks(final Book doc, final long annId) {
        return change(doc.getId(), sql -> {
            for (PagePosition p : doc.pages) {
                if (annId == 0) {
                    sql.delete("bookmarks", "bookmark_id = ?", new String[]{String.valueOf(p.getId())});
                } else if (p.getId() == annId) {
                    final ContentValues v = new ContentValues();
                    v.put("bookmark_id", annId);
                    v.put("doc_id", doc.getId());
                    v.put("bookmark_position", p.toJson().toString());
                    v.put("bookmark_time", p.time);
                    // CONFLICT_REPLACE keeps the former id and overwrites a row that still exists
                    // under it instead of failing on the key.
                    sql.insertWithOnConflict("bookmarks", null, v, SQLiteDatabase.CONFLICT_REPLACE);
                }
            }
        });
    }

    /**
     * Citations and notes are both stored in the notes table, so they share one write path.
     */
    public static int updateCitations(Book doc, long annId) {
        return updateMarks(doc, annId);
    }

    public static int updateNotes(Book doc, long annId) {
        return updateMarks(doc, annId);
    }

    /**
     * Uses the same delete-or-write-back scheme as updateBookmarks, here over doc.marks and the
     * notes table. Both the created and the modified time are set from m.time, so a written-back
     * mark carries one timestamp in both columns.
     */
    private static int updateMarks(final Book doc, final long annId) {
        return change(doc.getId(), sql -> {
            for (BookPosition m : doc.marks) {
                if (annId == 0) {
                    sql.delete("notes", "note_id = ?", new String[]{String.valueOf(m.getId())});
                } else if (m.getId() == annId) {
                    final ContentValues v = new ContentValues();
                    v.put("note_id", annId);
                    v.put("doc_id", doc.getId());
                    v.put("note_position", m.toJson().toString());
                    v.put("note_text", m.text);
                    v.put("note_created_time", m.time);
                    v.put("note_modified_time", m.time);
                    sql.insertWithOnConflict("notes", null, v, SQLiteDatabase.CONFLICT_REPLACE);
                }
            }
        });
    }

    /**
     * Uses the same scheme over doc.reviews, matching on the review's id field, and stores the
     * rating and text with it.
     */
    public static int updateReviews(final Book doc, final long annId) {
        return change(doc.getId(), sql -> {
            for (Review r : doc.reviews) {
                if (annId == 0) {
                    sql.delete("reviews", "review_id = ?", new String[]{String.valueOf(r.id)});
                } else if (r.id == annId) {
                    final ContentValues v = new ContentValues();
                    v.put("review_id", annId);
                    v.put("doc_id", doc.getId());
                    v.put("review_rating", r.rating);
                    v.put("review_text", r.text);
                    v.put("review_time", r.time);
                    sql.insertWithOnConflict("reviews", null, v, SQLiteDatabase.CONFLICT_REPLACE);
                }
            }
        });
    }

    /** Loads one document again; answered by a DocsLoadedEvent holding just that document. */
    public static int reloadDoc(final long docId, final boolean cached) {
        final int id = DocsLoader.nextRequestId();
        DocsLoader.LIBRARY.execute(() -> {
            final List<Book> docs = new ArrayList<>();
            Throwable error = null;
            try {
                // The cached flag is passed through unchanged to findDocById.
                final Book doc = Database.getInstance().findDocById(docId, cached);
                // A missing document is turned into an error rather than an empty answer with no
                // cause, so the event always says why the list is empty.
                if (doc == null) {
                    error = new IllegalStateException("no doc " + docId);
                } else {
                    docs.add(doc);
                }
            } catch (Throwable t) {
                error = t;
            }
            // The list holds either the one document and a null error, or no document and the
            // error.
            DocsLoader.post(new DocsLoadedEvent(id, 0, docs.size(), new ArrayList<>(), docs, error));
        });
        return id;
    }

    /** Moves documents to the trash; DocsDeletedEvent lets the library offer to take one back. */
    public static int trashDocs(final Set<Long> docIds) {
        // Unlike change, this does not evict the documents from DocsCache and does not catch
        // failures. An exception from updateDocValues skips both events.
        final int id = DocsLoader.nextRequestId();
        DocsLoader.LIBRARY.execute(() -> {
            final ContentValues v = new ContentValues();
            // The time is taken once, so every document trashed in one call gets the same deleted
            // time.
            v.put(Database.COL_DELETED_TIME, System.currentTimeMillis());
            for (Long docId : docIds) {
                Database.getInstance().updateDocValues(docId, v, "docTrash");
            }
            // DocsDeletedEvent carries the request id and the whole id set; TrashChangedEvent
            // follows it for views of the trash itself.
            DocsLoader.post(new DocsDeletedEvent(id, docIds, DocHashInfo.Source.UNSPECIFIED));
            DocsLoader.post(new org.velnerix.event.TrashChangedEvent());
        });
        return id;
    }

    /**
     * Moves the folders and the documents' files that lie in from into to (DocsLoader.undoMove
     * moves them back); DocsMovedEvent lets the library offer that undo.
     */
    public static void moveDocs(final List<Book> docs, final List<LangInfo> folders, final LangInfo from,
                                final LangInfo to) {
        // No request id is issued; the later DocsChangedEvent carries id 0.
        DocsLoader.LIBRARY.execute(() -> {
            final SQLiteDatabase sql = Database.getInstance().getDatabase();
            final Set<Long> ids = new HashSet<>();
            // Folders move first. Each keeps its own name and lands directly under to.
            for (LangInfo folder : folders) {
                final File src = new File(folder.getPath());
                DocsLoader.moveFolder(sql, src, new File(to.getPath(), src.getName()));
            }
            for (Book doc : docs) {
                for (DocFile file : doc.getFiles()) {
                    final File src = new File(file.getPath());
                    // Only files whose parent directory path equals from's path are moved; the
                    // document's other files stay where they are.
                    if (from.getPath().equals(src.getParent())) {
                        DocsLoader.moveFile(sql, src, new File(to.getPath(), src.getName()));
                    }
                }
                // Every document is collected and evicted whether or not any of its files moved.
                ids.add(doc.getId());
                DocsCache.remove(doc.getId());
            }
            // The event carries the exact inputs, so the undo can move the same folders and files
            // from to back to from.
            DocsLoader.post(new DocsMovedEvent(docs, folders, from, to));
            DocsLoader.post(new DocsChangedEvent(0, ids, DocHashInfo.Source.UNSPECIFIED));
        });
    }

    /** Takes a document out of the trash. */
    public static int restoreDoc(final long docId) {
        // TrashChangedEvent is posted inside the job, so it arrives before the DocsChangedEvent
        // that change posts afterwards. It is skipped if updateDocValues throws.
        return change(docId, sql -> {
            final ContentValues v = new ContentValues();
            // A deleted time of 0 is the value that puts the document back out of the trash;
            // trashDocs sets the current time instead.
            v.put(Database.COL_DELETED_TIME, 0);
            Database.getInstance().updateDocValues(docId, v, "docRestore");
            DocsLoader.post(new org.velnerix.event.TrashChangedEvent());
        });
    }
}
