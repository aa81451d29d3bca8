/*
 * Provides the Robolectric setup and helpers that the library tests share. Each test writes FB2
 * books into the shadow Download folder, builds MainActivity and lets the Scanner fill the
 * library, then drives views. Background work is awaited by polling: waitFor advances the main
 * looper in small steps and sleeps, and fails the test if its condition never holds. Other helpers
 * locate list rows, dialogs and views by the text they show, so tests assert on what a user would
 * see rather than on internal state.
 */
package org.velnerix.library;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.velnerix.MainActivity;
import org.velnerix.R;
import org.velnerix.book.Book;
import org.velnerix.pref.Prefs;
import org.velnerix.read.ReadActivity;
import org.velnerix.service.Scanner;

/** The library started on books that a scan of the Download folder found. */
@RunWith(RobolectricTestRunner.class)
public abstract class LibraryTestBase {
    /** Drops a static as a new process would. */
    /**
     * The first external dir, which Environment.isExternalStorageManager reads and Robolectric
     * leaves out.
     */
    @Before
    public void externalDir() {
        // Runs before every test, ahead of any helper that writes into Download or reads storage
        // access.
        ShadowEnvironment.addExternalDir("sdcard");
    }

    /**
     * The public Download folder under Robolectric's shadow external storage; every book helper
     * writes here.
     */
    static File downloads() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }

    /**
     * Writes a book with a prose genre, one author and one section. For example, "Alpha" by Zed
     * Roe becomes alpha.fb2.
     */
    static File book(String title, String first, String last) throws Exception {
        return fb2(title, "<genre>prose</genre><author><first-name>" + first + "</first-name><last-name>" + last
                + "</last-name></author>", "<section><p>Text of " + title + ".</p></section>");
    }

    /** An FB2 book in the Download folder with info before its title in the title-info, and body. */
    static File fb2(String title, String info, String body) throws Exception {
        downloads().mkdirs();
        // The file name is the lower-cased title, so "Alpha" is written to alpha.fb2. A second
        // book with the same title overwrites the first.
        final File f = new File(downloads(), title.toLowerCase() + ".fb2");
        Files.write(f.toPath(), ("<?xml version=\"1.0\"?>\n<FictionBook><description><title-info>" + info
                + "<book-title>" + title + "</book-title></title-info></description><body>" + body
                + "</body></FictionBook>\n").getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /**
     * Alpha by Zed Roe and Beta by Abe Cox, scanned; returns once the list that the scan ends with is
     * loaded (a list loaded mid-scan can still show a book under its file name).
     */
    static ActivityController<MainActivity> start() throws Exception {
        book("Alpha", "Zed", "Roe");
        book("Beta", "Abe", "Cox");
        final ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        Scanner.rescan();
        // containsAll rather than equals, so books a test wrote before calling start() may also be
        // listed.
        waitFor(() -> !Scanner.isScanning() && !fragment(c.get()).isLoading()
                && titles(fragment(c.get())).containsAll(Arrays.asList("Alpha", "Beta")));
        return c;
    }

    static RuriFragment fragment(MainActivity a) {
        return (RuriFragment) a.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    static List<String> titles(RuriFragment f) {
        final List<String> t = new ArrayList<>();
        // getDocs() is null until a list has loaded; an empty list is returned then.
        if (f.getDocs() != null) {
            for (Book b : f.getDocs()) {
                t.add(b.getTitle());
            }
        }
        return t;
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 1500 rounds, each advancing the main looper by 10 ms and sleeping 5 ms so
        // background threads progress. That is about 15 s of looper time and at least 7.5 s of
        // wall time before the final assert fails.
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
        assertTrue(done.getAsBoolean());
    }

    /** The reader that a tap on the card showing title starts. */
    static ActivityController<ReadActivity> read(MainActivity a, String title) throws InterruptedException {
        row(fragment(a), title).performClick();
        // setup() takes the reader through create, start and resume, using the intent the card's
        // tap started.
        return Robolectric.buildActivity(ReadActivity.class, shadowOf(a).getNextStartedActivity()).setup();
    }

    /** The pull gesture: the spinner turns, then the layout calls its listener; returns once it stops. */
    static void pull(MainActivity a) throws Exception {
        final SwipeRefreshLayout swipe = a.findViewById(R.id.ahd);
        // setRefreshing only turns the spinner and never calls the listener. The private mListener
        // field is read by reflection and invoked as a drag would, which ties this to that field's
        // name in SwipeRefreshLayout.
        swipe.setRefreshing(true);
        final Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        waitFor(() -> !swipe.isRefreshing());
    }

    /** The first shown view under root that matches; null when none. */
    static View find(View root, Predicate<View> match) {
        // A view that is not VISIBLE is skipped together with its whole subtree. The search is
        // depth-first, parent before children, so the first match in layout order wins.
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (match.test(root)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                final View v = find(((ViewGroup) root).getChildAt(i), match);
                if (v != null) {
                    return v;
                }
            }
        }
        return null;
    }

    static View text(View root, String text) {
        // contentEquals compares characters, so styled or spanned text still matches a plain
        // String.
        return find(root, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
    }

    /** The list row that shows text, once it is laid out. */
    static View row(RuriFragment f, String text) throws InterruptedException {
        waitFor(() -> text(f.recycler, text) != null);
        View v = text(f.recycler, text);
        // Climbs from the matched TextView to the recycler's direct child, which is the card that
        // receives clicks.
        while (v.getParent() != f.recycler) {
            v = (View) v.getParent();
        }
        return v;
    }

    static AlertDialog dialog() {
        final AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // Fails when the latest dialog was already dismissed, so a step that should have opened a
        // new dialog cannot pass silently.
        assertTrue(d.isShowing());
        return d;
    }

    /** Presses OK; the dialog hands the click to the main looper. */
    static void ok(AlertDialog d) {
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Without the idle, the effect of the click has not run when the next line checks it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String message(AlertDialog d) {
        // Only dialogs built with a message have android.R.id.message.
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }
}
