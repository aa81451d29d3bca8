package org.velnerix.service;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.velnerix.book.Book2;
import org.velnerix.book.Review;
import org.velnerix.codec.position.BookPosition;
import org.velnerix.codec.position.PagePosition;
import org.velnerix.core.DocsCache;
import org.velnerix.event.DocsChangedEvent;
import org.velnerix.event.DocsLoadedEvent;
import org.velnerix.migrate.Database;

import cyrenor.android.utils.L;
import cyrenor.android.utils.UiHandler;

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

    public interface Job {
        void run(SQLiteDatabase sql) throws Exception;
    }

    private static int change(final long docId, final Job job) {
        final int id = DocsLoader.nextRequestId();
        UiHandler.runInBackground(() -> {
            try {
                job.run(Database.getInstance().getDatabase());
            } catch (Throwable t) {
                L.report(t);
            }
            DocsCache.remove(docId);
            DocsLoader.post(new DocsChangedEvent(id, Collections.singleton(docId), DocHashInfo.Source.UNSPECIFIED));
        });
        return id;
    }

    public static int updateBookmarks(final Book2 doc, final long annId) {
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
                    sql.insertWithOnConflict("bookmarks", null, v, SQLiteDatabase.CONFLICT_REPLACE);
                }
            }
        });
    }

    public static int updateCitations(Book2 doc, long annId) {
        return updateMarks(doc, annId);
    }

    public static int updateNotes(Book2 doc, long annId) {
        return updateMarks(doc, annId);
    }

    private static int updateMarks(final Book2 doc, final long annId) {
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

    public static int updateReviews(final Book2 doc, final long annId) {
        return change(doc.getId(), sql -> {
            for (Review r : doc.extras) {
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
        UiHandler.runInBackground(() -> {
            final List<Book2> docs = new ArrayList<>();
            Throwable error = null;
            try {
                final Book2 doc = Database.getInstance().findDocById(docId, cached);
                if (doc == null) {
                    error = new IllegalStateException("no doc " + docId);
                } else {
                    docs.add(doc);
                }
            } catch (Throwable t) {
                error = t;
            }
            DocsLoader.post(new DocsLoadedEvent(id, 0, docs.size(), new ArrayList<>(), docs, error));
        });
        return id;
    }

    /** Takes a document out of the trash. */
    public static int restoreDoc(final long docId) {
        return change(docId, sql -> {
            final ContentValues v = new ContentValues();
            v.put(Database.COL_DELETED_TIME, 0);
            Database.getInstance().updateDocValues(docId, v, "docRestore");
            DocsLoader.post(new org.velnerix.event.TrashChangedEvent());
        });
    }
}
