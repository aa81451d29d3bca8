/*
 * Keeps collection membership as rows of the tags table (doc_id, tag_name) and favorites as rows
 * of the favorites table, keyed by mode name and entry name. Each write runs off the UI thread
 * through UiHandler, drops the affected documents from DocsCache and posts events through
 * DocsLoader.post so open lists update. Deleting a collection records its document ids first, so
 * its LocationDeletedEvent carries what restore needs to re-tag them. The reads, count and
 * showBookmarks, run on the calling thread.
 */
package org.velnerix.service;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.velnerix.SimpleDocsListActivity;
import org.velnerix.book.Book;
import org.velnerix.book.DocFile;
import org.velnerix.book.LangInfo;
import org.velnerix.core.DocsCache;
import org.velnerix.event.DocCollectionEvent;
import org.velnerix.event.LibraryChangedEvent;
import org.velnerix.event.LocationAddedEvent;
import org.velnerix.event.LocationDeletedEvent;
import org.velnerix.event.LocationRenamedEvent;
import org.velnerix.migrate.Database;

import cyrenor.android.utils.CyrenorUtils;
import cyrenor.android.utils.L;
import cyrenor.android.utils.UiHandler;

/**
 * Collections (a document is in a collection when it has a tag of that name) and the bookmark
 * list. The writes run in the background and are announced by DocCollectionEvent.
 */
public class Bookmark {

    /**
     * Removing a document that is not in the collection deletes no row but still posts the change
     * events.
     */
    public static void removeDoc(final LangInfo collection, final long docId) {
        UiHandler.runInBackground(() -> {
            Database.getInstance().getDatabase().delete("tags", "doc_id = ? AND tag_name = ?",
                    new String[]{String.valueOf(docId), collection.getName()});
            changed(collection, docId, false, DocCollectionEvent.Origin.USER);
        });
    }

    /**
     * The origin passes through to DocCollectionEvent; removals always report USER.
     */
    public static void addDoc(final LangInfo collection, final long docId, final DocCollectionEvent.Origin origin) {
        UiHandler.runInBackground(() -> {
            insert(collection, docId);
            changed(collection, docId, true, origin);
        });
    }

    /** Deletes a collection: its documents lose its tag, and LocationDeletedEvent offers the undo. */
    public static void deleteCollection(final LangInfo collection) {
        UiHandler.runInBackground(() -> {
            final SQLiteDatabase sql = Database.getInstance().getDatabase();
            final String[] arg = {collection.getName()};
            final List<Long> docs = new ArrayList<>();
            // The ids are read before the delete, since afterwards no row links them to the
            // collection.
            try (Cursor c = sql.rawQuery("SELECT DISTINCT doc_id FROM tags WHERE tag_name = ?", arg)) {
                while (c.moveToNext()) {
                    docs.add(c.getLong(0));
                }
            }
            sql.delete("tags", "tag_name = ?", arg);
            for (Long docId : docs) {
                // Each former member is dropped from DocsCache, so its next load no longer shows
                // the tag.
                DocsCache.remove(docId);
            }
            // The children list is always empty here.
            DocsLoader.post(new LocationDeletedEvent(collection, docs, Collections.<LangInfo>emptyList()));
            DocsLoader.post(new LibraryChangedEvent(new java.util.HashSet<>(docs), DocHashInfo.Source.UNSPECIFIED));
        });
    }

    /** Undoes the deletion of a collection: its documents get its tag back. */
    public static void restore(final LangInfo location, final List<Long> docs, final List<LangInfo> children) {
        UiHandler.runInBackground(() -> {
            for (Long docId : docs) {
                // insert skips documents that already carry the tag, so restoring twice adds no
                // duplicates.
                insert(location, docId);
                DocsCache.remove(docId);
            }
            DocsLoader.post(new LocationAddedEvent(location));
            DocsLoader.post(new LibraryChangedEvent(new java.util.HashSet<>(docs), DocHashInfo.Source.UNSPECIFIED));
        });
    }

    private static void insert(LangInfo collection, long docId) {
        final SQLiteDatabase sql = Database.getInstance().getDatabase();
        // Checking first keeps at most one row per document and name; insertOrThrow throws on a
        // database error instead of returning -1.
        final long n = DatabaseUtils.longForQuery(sql, "SELECT COUNT(*) FROM tags WHERE doc_id = ? AND tag_name = ?",
                new String[]{String.valueOf(docId), collection.getName()});
        if (n == 0) {
            final ContentValues v = new ContentValues();
            v.put("doc_id", docId);
            v.put("tag_name", collection.getName());
            sql.insertOrThrow("tags", null, v);
        }
    }

    private static void changed(LangInfo collection, long docId, boolean added, DocCollectionEvent.Origin origin) {
        // The cache entry goes before the events, so a listener reloading on them gets the
        // document's new state.
        DocsCache.remove(docId);
        DocsLoader.post(new DocCollectionEvent(docId, 0, added, origin));
        DocsLoader.post(new org.velnerix.event.DocUpdatedEvent(docId));
        DocsLoader.post(new LibraryChangedEvent(Collections.singleton(docId), DocHashInfo.Source.UNSPECIFIED));
    }

    /**
     * Marks an author, subject or collection as a favorite or not. The lists load it back as BADGED;
     * an open list takes the entry with its new kind (LocationRenamedEvent) and reloads.
     */
    public static void setFavorite(final LangInfo entry, final boolean on) {
        UiHandler.runInBackground(() -> {
            final SQLiteDatabase sql = Database.getInstance().getDatabase();
            // The mode's enum name is the key, the same one DocsLoader.namedFolders looks up.
            final String[] arg = {entry.getMode().name(), entry.getName()};
            // Deleting before inserting leaves at most one row per entry, so marking an entry
            // twice is harmless.
            sql.delete("favorites", "favorite_mode = ? AND favorite_name = ?", arg);
            if (on) {
                sql.execSQL("INSERT INTO favorites (favorite_mode, favorite_name) VALUES (?, ?)", arg);
            }
            // The old form is the entry with the opposite favorite flag, so listeners can find it
            // and replace it with the new form.
            DocsLoader.post(new LocationRenamedEvent(LangInfo.favorite(entry, !on), LangInfo.favorite(entry, on)));
            DocsLoader.post(new LibraryChangedEvent(Collections.<Long>emptySet(), DocHashInfo.Source.UNSPECIFIED));
        });
    }

    /** The number of bookmarks of the document. */
    public static long count(long docId) {
        // Runs on the calling thread, unlike the writes.
        return DatabaseUtils.queryNumEntries(Database.getInstance().getDatabase(), "bookmarks",
                "doc_id = ?", new String[]{String.valueOf(docId)});
    }

    /** Opens the bookmark list of the document (the bookmarks of its file). */
    public static void showBookmarks(long docId) {
        String path = null;
        try {
            // Any failure while loading the document is reported and leaves path null.
            final Book doc = Database.getInstance().findDocById(docId, true);
            final DocFile[] files = doc != null ? doc.getFiles() : null;
            if (files != null && files.length > 0) {
                // Only the first file is used; a document with several files shows the bookmarks
                // of that one.
                path = files[0].getPath();
            }
        } catch (Exception e) {
            L.report(e);
        }
        // A null path builds the list without a file.
        final LangInfo list = new LangInfo(LangInfo.Mode.BOOKMARKS, null, path != null ? new File(path) : null);
        // The application context is not an activity, so the new-task flag is required to start
        // the list.
        final Intent intent = new Intent(CyrenorUtils.context, SimpleDocsListActivity.class)
                .setData(list.toUri()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        CyrenorUtils.context.startActivity(intent);
    }
}
