/*
 * Opens ReadActivity under Robolectric with a plain text file, a small PDF marked /Encrypt, and a
 * content URI that nothing serves. It checks, in turn, the rendered pages and caches, the password
 * panel, the error panel, and a tip dialog shown only on a document's first open. Pages render
 * only when the test calls onDrawFrame on the surface with the GL10 from PageModeTest. Results
 * arrive from background threads, so each test polls while running the main looper, either in its
 * own loop or through NotesTest.waitFor.
 */
package org.velnerix.read;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.velnerix.NotesTest;
import org.velnerix.R;
import org.velnerix.minipages.MiniPageCache;
import org.velnerix.read.pagemode.PageModeTest;
import org.velnerix.read.widget.ReadSurface;
import org.velnerix.service.LibraryPaths;

@RunWith(RobolectricTestRunner.class)
public class ReadActivityTest {

    /**
     * A 100-line text file opens in the engine stand-in as 3 pages: the first page's main image
     * and the next page's mini are rendered, and the page sizes are cached.
     */
    @Test
    public void opensTextFileAndRendersFirstPage() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        // The 100 lines written below come out as 3 pages.
        final File file = new File(context.getCacheDir(), "book.txt");
        try (FileWriter w = new FileWriter(file)) {
            for (int i = 1; i <= 100; i++) {
                w.write("Line " + i + " of the book\n");
            }
        }
        final Intent intent = new Intent(context, ReadActivity.class).setData(Uri.fromFile(file));
        final ReadActivity activity = Robolectric.buildActivity(ReadActivity.class, intent).setup().get();
        final GL10 gl = PageModeTest.nullGl();
        final ReadSurface surface = PageModeTest.openSurface(activity, gl);

        Document doc = activity.getDocument();
        // Up to 250 rounds of drawing a frame, sleeping 20 ms and running the main looper, about 5
        // s in all. The loop ends once the document is set, page 0's main image is decoded and a
        // mini of page 1 is cached.
        for (int i = 0; i < 250 && (doc == null || !doc.views[0].main.isDecoded()
                || MiniPageCache.get(doc.key, 1) == null); i++) {
            surface.onDrawFrame(gl);
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            doc = activity.getDocument();
        }
        // The assertions repeat the loop's conditions, so a timeout fails here rather than passing
        // silently.
        assertNotNull(doc);
        assertEquals(3, doc.count);
        assertTrue(doc.views[0].main.isDecoded());
        assertNotNull(MiniPageCache.get(doc.key, 1));
        // Page sizes are saved to a "structs" file in a folder named after the document key under
        // the library cache folder.
        assertTrue(new File(new File(LibraryPaths.getCacheDir(), doc.key), "structs").exists());
    }

    /** A password-protected file shows the password panel; the typed password opens it. */
    @Test
    public void passwordPanelOpensWithTypedPassword() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        final File file = new File(context.getCacheDir(), "secret.pdf");
        // Only enough bytes to give a PDF header and the /Encrypt marker.
        Files.write(file.toPath(), "%PDF-1.4\n/Encrypt\n(Hello) Tj\n".getBytes(StandardCharsets.UTF_8));
        final ReadActivity r = Robolectric.buildActivity(ReadActivity.class,
                new Intent(context, ReadActivity.class).setData(Uri.fromFile(file))).setup().get();
        // si is the password field. It is used only once shown, because the panel appears after
        // loading fails on another thread.
        NotesTest.waitFor(() -> r.findViewById(R.id.si) != null && r.findViewById(R.id.si).isShown());
        ((EditText) r.findViewById(R.id.si)).setText("secret");
        // sk submits the typed password. Success is the document loading.
        r.findViewById(R.id.sk).performClick();
        NotesTest.waitFor(() -> r.getDocument() != null);
    }

    /** A document that cannot be found shows the error panel, whose close button leaves the reader. */
    @Test
    public void errorPanelCloseLeavesReader() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        final ReadActivity r = Robolectric.buildActivity(ReadActivity.class,
                new Intent(context, ReadActivity.class).setData(Uri.parse("content://nowhere/x"))).setup().get();
        // h8 is the error panel's close button, shown once the URI fails to open.
        NotesTest.waitFor(() -> r.findViewById(R.id.h8) != null && r.findViewById(R.id.h8).isShown());
        r.findViewById(R.id.h8).performClick();
        assertTrue(r.isFinishing());
    }

    /** The reading tip shows on a document's first open and goes with its button; the next open shows it no more. */
    @Test
    public void tipShowsOnFirstOpenOnly() throws Exception {
        final Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReadActivity.class)
                .setData(Uri.fromFile(PageModeTest.textFile("tip.txt", 100)));
        final ActivityController<ReadActivity> first = Robolectric.buildActivity(ReadActivity.class, intent).setup();
        final String tag = "TipDialog";
        NotesTest.waitFor(() -> first.get().getSupportFragmentManager().findFragmentByTag(tag) != null);
        final DialogFragment tip = (DialogFragment) first.get().getSupportFragmentManager().findFragmentByTag(tag);
        assertTrue(tip.getDialog().isShowing());
        // The tip text is the two tip strings joined by a blank line.
        assertEquals(first.get().getString(R.string.read_tip_zones) + "\n\n" + first.get().getString(R.string.read_tip_menu),
                ((TextView) tip.getDialog().findViewById(R.id.ajp)).getText().toString());
        tip.getDialog().findViewById(R.id.ajq).performClick();
        NotesTest.waitFor(() -> first.get().getSupportFragmentManager().findFragmentByTag(tag) == null);
        // The first activity is torn down completely before the same intent is opened again.
        first.pause().stop().destroy();

        final ReadActivity next = Robolectric.buildActivity(ReadActivity.class, intent).setup().get();
        NotesTest.waitFor(() -> next.getDocument() != null);
        // After the document loads, the main looper runs so any tip would already be added before
        // the check.
        ShadowLooper.idleMainLooper();
        assertNull(next.getSupportFragmentManager().findFragmentByTag(tag));
    }
}
