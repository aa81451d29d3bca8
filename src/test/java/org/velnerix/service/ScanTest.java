/*
 * Robolectric tests of Scanner importing FB2 files from the public Download folder into the
 * Database. Each test writes files there, calls scan() to run a rescan and wait for it to finish,
 * and then reads each Book back through find(). find() maps a file's absolute path to its doc_id
 * in the files table and loads that document.
 */
package org.velnerix.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.DatabaseUtils;
import android.os.Environment;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.velnerix.book.Book;
import org.velnerix.migrate.Database;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {

    /**
     * A scan of the Download folder imports an FB2 with its cover, one starting with a blank line
     * and one with a byte-order mark and genres outside its title-info, and hashes them.
     */
    @Test
    public void scanImportsFb2FilesAndHashesThem() throws Exception {
        final File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        dir.mkdirs();
        final File star = new File(dir, "star.fb2");
        // star.fb2 is loaded as a test resource next to this class and copied into the Download
        // folder.
        try (InputStream in = getClass().getResourceAsStream("star.fb2")) {
            Files.copy(in, star.toPath());
        }
        final File plain = new File(dir, "plain.fb2");
        // The file starts with a newline before its XML declaration.
        Files.write(plain.toPath(), ("\n<?xml version=\"1.0\"?>\n<FictionBook><description><title-info>"
                + "<book-title>Plain</book-title></title-info></description></FictionBook>\n")
                .getBytes(StandardCharsets.UTF_8));
        final File bom = new File(dir, "bom.fb2");
        // A byte-order mark comes before the declaration, and the genres sit in src-title-info
        // instead of title-info.
        Files.write(bom.toPath(), ("\uFEFF<?xml version=\"1.0\"?>\n<FictionBook><description><title-info><book-title>Bom</book-title>"
                + "</title-info><src-title-info><genre>a</genre><genre>b</genre></src-title-info></description></FictionBook>\n")
                .getBytes(StandardCharsets.UTF_8));

        scan();

        final Book doc = find(star);
        assertEquals("Star Road", doc.getTitle());
        assertEquals("Ann Lee, Bo Kim", doc.getAuthorLine());
        assertTrue(new File(doc.getCoverPath()).exists());
        assertEquals("68f69b011dd7b6c794f2722dd3458936a27de52e", doc.getIdentity().sha1);
        assertEquals("9bcffc754f9fec2454ed1785705b6cde", doc.getIdentity().md5);
        assertEquals("Plain", find(plain).getTitle());
        assertEquals("Bom", find(bom).getTitle());
    }

    /** A book moved into another folder is the same document on the next scan, active under its new path. */
    @Test
    public void movedBookStaysInLibrary() throws Exception {
        final File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // The target stays inside the Download folder, one subfolder down, so the next scan still
        // reaches it.
        final File moved = new File(new File(dir, "moved"), "plain.fb2");
        moved.getParentFile().mkdirs();
        final File plain = new File(dir, "plain.fb2");
        Files.write(plain.toPath(), "<FictionBook><description><title-info><book-title>Plain</book-title></title-info></description></FictionBook>\n"
                .getBytes(StandardCharsets.UTF_8));
        scan();
        // The id is taken before the move so it can be compared with the id found under the new
        // path.
        final long id = find(plain).getId();
        assertTrue(plain.renameTo(moved));
        scan();
        assertEquals(id, find(moved).getId());
        assertTrue(find(moved).isActive());
    }

    private static void scan() throws InterruptedException {
        Scanner.rescan();
        // Polls up to 1000 times at 10 ms (about 10 s) while the scan runs, idling the main looper
        // so results posted to it are applied.
        for (int i = 0; i < 1000 && Scanner.isScanning(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    private static Book find(File file) throws Exception {
        final Database db = Database.getInstance();
        // longForQuery throws if no row matches, so a file that was not imported fails the test
        // here.
        return db.findDocById(DatabaseUtils.longForQuery(db.getDatabase(),
                "SELECT doc_id FROM files WHERE file_path = ?", new String[]{file.getAbsolutePath()}), false);
    }
}
