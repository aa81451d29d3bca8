/*
 * Plain JUnit tests of ZipUtils: extraction must refuse entries whose paths leave the target
 * folder, and text written to an entry must read back unchanged. zip() builds a one-entry archive
 * in the temporary folder, holding the bytes "data" under whatever name it is given.
 */
package org.velnerix.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Entries that resolve outside the target folder (also a sibling folder sharing its prefix) are refused. */
    @Test
    public void entriesEscapingTheTargetAreRefused() throws Exception {
        final File dest = tmp.newFolder("d");
        // "../d2/evil.txt" resolves to a sibling folder d2 whose path begins with the target's
        // path "…/d", so a plain string prefix comparison would let it through; the test requires
        // it to be refused too.
        for (String name : new String[]{"../evil.txt", "../d2/evil.txt"}) {
            try {
                ZipUtils.unzipToDirectory(zip(name), dest);
                // Reached only if no SecurityException was thrown, which makes the test fail with
                // the entry's name as the message.
                fail(name);
            } catch (SecurityException expected) {
            }
            try {
                ZipUtils.uncompressSingle(zip(name), new File(dest, "out.bin"));
                fail(name);
            } catch (SecurityException expected) {
            }
        }
        // The first name would have placed evil.txt in the temporary root, beside the target
        // folder.
        assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
        assertFalse(new File(dest, "out.bin").exists());

        // A plain name must still extract, so the refusals above are not just a blanket failure.
        ZipUtils.unzipToDirectory(zip("ok.txt"), dest);
        ZipUtils.uncompressSingle(zip("ok.txt"), new File(dest, "out.bin"));
        assertEquals("data", new String(Files.readAllBytes(new File(dest, "ok.txt").toPath())));
        assertEquals("data", new String(Files.readAllBytes(new File(dest, "out.bin").toPath())));
    }

    /** Text written into an archive reads back whole, also where a character straddles two reads. */
    @Test
    public void entryTextReadsBackWhole() throws Exception {
        // One ASCII "x" followed by 1000 "é", each two bytes in UTF-8, so every "é" starts at an
        // odd byte offset and any even-sized read buffer splits one across two reads.
        final String text = "x" + "\u00e9".repeat(1000);
        final File file = tmp.newFile();
        ZipUtils.writeTextToZip(file, "t.json", text);
        assertEquals(text, ZipUtils.readZipEntryText(file, "t.json"));
    }

    private File zip(String entry) throws Exception {
        final File file = tmp.newFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            out.putNextEntry(new ZipEntry(entry));
            out.write("data".getBytes());
        }
        return file;
    }
}
