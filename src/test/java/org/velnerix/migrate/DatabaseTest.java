/*
 * Checks the SQLite document store under Robolectric. One test writes a document, a review and
 * hashes through the store's own methods and reads them back with findDocById. The other builds a
 * version-1 file by hand, lets Database.init upgrade it, and then checks both a raw table and the
 * loaded Book. The second test deletes the database file first, so it does not depend on anything
 * an earlier test stored. The hand-made file must be closed before init opens it.
 */
package org.velnerix.migrate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.velnerix.book.Book;
import org.velnerix.book.DocFile;
import org.velnerix.book.DocFormat;
import org.velnerix.service.DocHashInfo;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    /** A document saved into the fresh database loads back with its file, review and hashes. */
    @Test
    public void savedDocLoadsBack() throws Exception {
        final Database db = Database.getInstance();
        final File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "war.txt");
        // The file is never created on disk, so the title "war" and the TXT format checked below
        // can only come from its name. The "size:7-1" URI is expected back unchanged.
        final long id = db.insertDoc(new Book(Uri.parse("size:7-1"), true, new DocFile(0, file, 0, false)));
        db.insertReview(id, 4, "good", 5);
        // The hashes are stored in a separate call after the insert, and they must still appear in
        // getIdentity after the reload below.
        db.updateDocHash(id, "s1", "m5", new DocHashInfo(DocHashInfo.Source.UNSPECIFIED));

        final Book doc = db.findDocById(id, false);
        assertEquals("size:7-1", doc.getUri().toString());
        assertEquals("war", doc.getTitle());
        assertEquals(DocFormat.TXT, doc.getFormat());
        assertEquals(file.getAbsolutePath(), doc.getFiles()[0].getPath());
        assertEquals("good", doc.reviews.get(0).text);
        assertEquals("s1", doc.getIdentity().sha1);
        assertEquals("m5", doc.getIdentity().md5);
    }

    /** A version-1 database upgrades through the four migrations and the link_broken step. */
    @Test
    public void oldDatabaseUpgrades() throws Exception {
        final Context ctx = RuntimeEnvironment.getApplication();
        // Removes any file left over from an earlier test, so the version this test sets is the
        // one init finds.
        ctx.deleteDatabase(Database.NAME);
        final SQLiteDatabase old = ctx.openOrCreateDatabase(Database.NAME, 0, null);
        // Creates the tables the rows go into. setVersion(1) then marks the file as the oldest
        // schema, so every upgrade step runs when it is opened.
        Database.createBaseTables(old);
        // The first row is active and lists two languages in mixed case. The second row is
        // inactive, so only the first counts towards 'ru'.
        old.insertOrThrow("docs", null, row("size:100", "EN, ru", 1));
        old.insertOrThrow("docs", null, row("sha1:abc", "ru", 0));
        old.setVersion(1);
        old.close();

        Database.init(ctx);
        final Database db = Database.getInstance();
        final SQLiteDatabase sql = db.getDatabase();
        assertEquals(Database.VERSION, sql.getVersion());
        // The count for 'ru' is 1: the first row counts, and the second has doc_active 0.
        assertEquals(1, DatabaseUtils.longForQuery(sql,
                "SELECT doc_active_count FROM langs WHERE lang_name = 'ru'", null));
        // The link row is inserted after the upgrade with no broken flag given, so the assertion
        // below reads the column's default.
        final ContentValues link = new ContentValues();
        link.put("link_uri", "gdrive:f1");
        link.put("doc_id", 1);
        sql.insertOrThrow("links", null, link);

        final Book doc = db.findDocById(1, false);
        // "size:100" with modified time 42 comes back as "size:100-42", and its sha1 as "100". The
        // language list "EN, ru" comes back as the two annotations "en" and "ru", in that order.
        assertEquals("size:100-42", doc.getUri().toString());
        assertEquals("100", doc.getIdentity().sha1);
        assertEquals("en", doc.getAnnotations()[0].getName());
        assertEquals("ru", doc.getAnnotations()[1].getName());
        assertFalse(doc.getLinks()[0].broken);
        assertEquals("abc", db.findDocById(2, false).getIdentity().sha1);
    }

    /**
     * Every version-1 row gets modified time 42 and format FB2. Only the URI, language list and
     * active flag vary.
     */
    private static ContentValues row(String uri, String lang, int active) {
        final ContentValues v = new ContentValues();
        v.put("doc_uri", uri);
        v.put("doc_lang", lang);
        v.put("doc_active", active);
        v.put("doc_modified_time", 42);
        v.put(Database.COL_FORMAT, "FB2");
        return v;
    }
}
