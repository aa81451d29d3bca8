/*
 * Drives the library's secondary screens through Robolectric: menu items, dialogs, the file
 * picker, the folder and collection screens, the reader's menu and the document info screen. Most
 * tests start from LibraryTestBase.start(), which scans Alpha and Beta into the library, so the
 * counts and orders they assert come from those two books. Actions post their work, so each step
 * is followed by waitFor, ok or a looper idle before the next assertion. Outcomes are checked
 * through started intents, dialog texts and rows read straight from Database, not through the
 * views alone.
 */
package org.velnerix.library;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.velnerix.AboutDocActivity;
import org.velnerix.ExposedActivity;
import org.velnerix.FilepickerActivity;
import org.velnerix.MainActivity;
import org.velnerix.R;
import org.velnerix.SimpleDocsListActivity;
import org.velnerix.UnlockActivity;
import org.velnerix.book.LangInfo;
import org.velnerix.book.Review;
import org.velnerix.migrate.Database;
import org.velnerix.pref.Prefs;
import org.velnerix.pref.PrefsActivity;
import org.velnerix.read.ReadActivity;
import org.velnerix.read.pagemode.PageModeTest;
import org.velnerix.read.widget.ReadSurface;
import org.velnerix.service.Scanner;
import org.velnerix.widget.DocThumbView;

import cyrenor.android.utils.widget.ZenActionMenuView;

/** The library's dialogs and secondary screens, reached from the library screen. */
public class LibraryScreensTest extends LibraryTestBase {

    /** Info (also while the list reloads), help, an author's entry dialog (long tap, or the menu inside it), list info and clearing bookmarks. */
    @Test
    public void menuAndEntriesOpenTheirDialogs() throws Exception {
        // start() has already scanned Alpha and Beta, which is why every top-level info dialog
        // counts 2 documents.
        final MainActivity a = start().get();
        final RuriFragment f = fragment(a);
        shadowOf(a).clickMenuItem(R.id.d8);
        assertEquals("Documents\nDocuments: 2", message(dialog()));
        f.reloadList(false); // as the scan's hashing does: the count stays while the list reloads
        shadowOf(a).clickMenuItem(R.id.d8);
        assertEquals("Documents\nDocuments: 2", message(dialog()));
        // At the top level ds shows the same text as d8; inside an author it shows the path
        // instead, as checked further down.
        shadowOf(a).clickMenuItem(R.id.ds);
        assertEquals("Documents\nDocuments: 2", message(dialog()));
        shadowOf(a).clickMenuItem(R.id.db);
        assertEquals(a.getString(R.string.help_db), message(dialog()));

        // Beta's author wrote one book only, so a long tap on that entry shows a count of 1.
        RuriFragmentTest.nav(a, R.id.nav_authors, LangInfo.Mode.AUTHORS);
        row(f, "Abe Cox").performLongClick();
        assertEquals("Author\nDocuments: 1", message(dialog()));
        // OK in the entry dialog opens the author in a separate SimpleDocsListActivity, while a
        // plain tap opens it in place in this fragment.
        ok(dialog());
        assertEquals(SimpleDocsListActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        row(f, "Abe Cox").performClick();
        waitFor(() -> f.getDocMode() == LangInfo.Mode.AUTHOR);
        shadowOf(a).clickMenuItem(R.id.ds);
        assertEquals("Authors / Abe Cox\nDocuments: 1", message(dialog()));
        // dn inside an author shows the same dialog as the long tap on its entry in the Authors
        // list.
        shadowOf(a).clickMenuItem(R.id.dn);
        assertEquals("Author\nDocuments: 1", message(dialog()));
        // dv leaves the author and returns to the Authors list.
        shadowOf(a).clickMenuItem(R.id.dv);
        waitFor(() -> f.getDocMode() == LangInfo.Mode.AUTHORS);
        // groupRecent starts off in a fresh test, so one click of afw turns it on.
        shadowOf(a).clickMenuItem(R.id.afw);
        assertTrue(Prefs.get().groupRecent);

        RuriFragmentTest.nav(a, R.id.nav_bookmarks, LangInfo.Mode.BOOKMARKS);
        // In Bookmarks, d0 asks for confirmation with a_f first. The wait requires getDocs() to be
        // non-null so that an unloaded list does not pass as an emptied one.
        shadowOf(a).clickMenuItem(R.id.d0);
        assertEquals(a.getString(R.string.a_f), message(dialog()));
        ok(dialog());
        waitFor(() -> f.getDocs() != null && f.getDocs().isEmpty());
    }

    /** "Select…" selects all documents; on an empty list it only says there is nothing to select. */
    @Test
    public void selectMenuSelectsAllDocsOrSaysNothingToSelect() throws Exception {
        final MainActivity a = start().get();
        final RuriFragment f = fragment(a);
        shadowOf(a).clickMenuItem(R.id.menu_select);
        // Position 1 of the select dialog's list is the entry that selects every document.
        // Afterwards both scanned books must be selected.
        dialog().getListView().performItemClick(null, 1, 1);
        assertTrue(f.isSelectionMode());
        assertTrue(f.isSelected(f.getDocs().get(0).getId()) && f.isSelected(f.getDocs().get(1).getId()));
        // Back ends selection mode before the test moves to another list.
        a.onBackPressed();
        // No review was written, so Reviews is empty and menu_select only shows the a_t toast
        // instead of a dialog.
        RuriFragmentTest.nav(a, R.id.nav_reviews, LangInfo.Mode.REVIEWS);
        shadowOf(a).clickMenuItem(R.id.menu_select);
        assertEquals(a.getString(R.string.a_t), ShadowToast.getTextOfLatestToast());
    }

    /** Rate opens the store page; support sends the report, or the user's message with the report file; menu items start their screens. */
    @Test
    public void menuHandsIntentsAndStartsScreens() throws Exception {
        // Built without start(): none of these menu items depends on the scanned list.
        final MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // fy asks first in a dialog; only its OK starts the view of the store URI for the
        // org.velnerix package.
        shadowOf(a).clickMenuItem(R.id.fy);
        ok(dialog());
        assertEquals("market://details?id=org.velnerix", shadowOf(a).getNextStartedActivity().getDataString());

        // cy starts a chooser, so the SEND intent is read from the chooser's EXTRA_INTENT. Its
        // text is the report, which begins with "App: ".
        shadowOf(a).clickMenuItem(R.id.cy);
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("App: "));

        // cx opens a message dialog. The typed text replaces the report as EXTRA_TEXT, and the
        // report goes along as a stream whose content Uri has the authority org.velnerix.support.
        shadowOf(a).clickMenuItem(R.id.cx);
        ((EditText) dialog().findViewById(R.id.support_message)).setText("It stops");
        ok(dialog());
        send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("It stops", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("org.velnerix.support", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());

        // ids[i] must start screens[i]; dr and ew both open ExposedActivity. The loop leaves
        // started holding ew's intent.
        final int[] ids = {R.id.dr, R.id.eu, R.id.e8, R.id.ew};
        final Class<?>[] screens = {ExposedActivity.class, PrefsActivity.class, UnlockActivity.class, ExposedActivity.class};
        Intent started = null;
        for (int i = 0; i < ids.length; i++) {
            shadowOf(a).clickMenuItem(ids[i]);
            started = shadowOf(a).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
        }
        // The last intent, from ew, builds the ExposedActivity whose text must hold the report
        // beginning with "App: ".
        final ExposedActivity info = Robolectric.buildActivity(ExposedActivity.class, started).setup().get();
        assertTrue(((TextView) info.findViewById(R.id.exposed_text)).getText().toString().startsWith("App: "));
    }

    @SuppressWarnings("unchecked")
    static FilepickerActivity pick(Intent intent, String... names) {
        final FilepickerActivity p = Robolectric.buildActivity(FilepickerActivity.class, intent).setup().get();
        final ListView list = p.findViewById(R.id.filepicker_list);
        for (String name : names) {
            list.performItemClick(null, ((ArrayAdapter<String>) list.getAdapter()).getPosition(name), 0);
        }
        return p;
    }

    /** The recent list's "open a file" entry starts the picker for 63555: a picked file opens in the reader, a folder in the list. */
    @Test
    public void pickedFileOpensInReaderAndFolderInList() throws Exception {
        // Roots external storage at Download's parent, so the picker's first listing holds a
        // "Download/" row.
        ShadowEnvironment.setExternalStorageDirectory(downloads().getParentFile().toPath());
        final MainActivity a = start().get();
        final RuriFragment f = fragment(a);
        RuriFragmentTest.nav(a, R.id.nav_recent, LangInfo.Mode.RECENT);
        row(f, a.getString(R.string.fy)).performClick();
        final ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(63555, r.requestCode);

        final FilepickerActivity file = pick(r.intent, "Download/", "alpha.fb2");
        assertEquals(Activity.RESULT_OK, shadowOf(file).getResultCode());
        // receiveResult pairs the picker's result with the pending request by its intent. A picked
        // file then starts ReadActivity on that file's Uri.
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, shadowOf(file).getResultIntent());
        final Intent read = shadowOf(a).getNextStartedActivity();
        assertEquals(ReadActivity.class.getName(), read.getComponent().getClassName());
        assertEquals(Uri.fromFile(new File(downloads(), "alpha.fb2")), read.getData());

        // With only the folder entered, the choose button returns the folder itself, and the
        // library opens it as a DIR list of both books.
        final FilepickerActivity dir = pick(r.intent, "Download/");
        dir.findViewById(R.id.filepicker_choose).performClick();
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, shadowOf(dir).getResultIntent());
        waitFor(() -> f.getDocMode() == LangInfo.Mode.DIR && titles(f).equals(asList("Alpha", "Beta")));
    }

    /** A folder of the folders list opens in its own screen, whose cards open the reader and whose back leaves it. */
    @Test
    public void folderOpensSimpleDocsListActivity() throws Exception {
        final MainActivity a = start().get();
        // A tap on the Download folder starts a separate screen instead of opening the folder in
        // place.
        RuriFragmentTest.nav(a, R.id.nav_folders, LangInfo.Mode.FOLDERS);
        row(fragment(a), "Download").performClick();
        final SimpleDocsListActivity s = Robolectric.buildActivity(SimpleDocsListActivity.class,
                shadowOf(a).getNextStartedActivity()).setup().get();
        // SimpleDocsListActivity hosts its own RuriFragment under R.id.content, so the same
        // helpers read its list.
        final RuriFragment f = (RuriFragment) s.getSupportFragmentManager().findFragmentById(R.id.content);
        waitFor(() -> titles(f).equals(asList("Alpha", "Beta")));
        assertEquals("Download", s.getTitle().toString());
        row(f, "Beta").performClick();
        // Beta is second in the Alpha, Beta order. The docId extra must equal its id; the default
        // 0 makes a missing extra fail.
        assertEquals(f.getDocs().get(1).getId(), shadowOf(s).getNextStartedActivity().getLongExtra("docId", 0));
        s.onBackPressed();
        assertTrue(s.isFinishing());
    }

    /** A book read and flagged in the reader is listed under Recent and stays flagged. */
    @Test
    public void readBookIsRecentAndStaysFlagged() throws Exception {
        final MainActivity a = start().get();
        final ActivityController<ReadActivity> r = read(a, "Alpha");
        menu(r.get()).performIdentifierAction(R.id.du, 0);
        // The reader is destroyed first, so whatever it stores on leaving has run before the
        // database is polled.
        r.pause().stop().destroy();
        stored(r.get(), Database.COL_PINNED_TIME);
        RuriFragmentTest.nav(a, R.id.nav_recent, LangInfo.Mode.RECENT);
        // Only Alpha was opened, so Recent holds it alone and Beta stays out.
        waitFor(() -> titles(fragment(a)).equals(singletonList("Alpha")));
    }

    /** The book menu of reader r, shown in its panel once the book is open. */
    private static Menu menu(ReadActivity r) throws InterruptedException {
        // The book menu is only built once the document has loaded.
        waitFor(() -> r.getDocument() != null);
        r.onMenuAction(R.id.read_menu);
        // The panel is inflated through posted work, so the looper is idled before read_actions is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return ((ZenActionMenuView) r.findViewById(R.id.read_actions)).getMenu();
    }

    /** Waits until the book of reader r has column set in the library. */
    private static void stored(ReadActivity r, String column) throws InterruptedException {
        // The id goes in as a selection argument. column is concatenated into the SQL, so only
        // Database column constants belong there. Waiting for a value above zero also covers a
        // column that is still NULL.
        final String[] id = {String.valueOf(r.getBook().getId())};
        waitFor(() -> DatabaseUtils.longForQuery(Database.getInstance().getDatabase(),
                "SELECT " + column + " FROM docs WHERE doc_id = ?", id) > 0);
    }

    /**
     * The reader's menu lists a book's chapters, and a tapped one is turned to; it marks the book
     * read, which it still is when the book is opened again.
     */
    @Test
    public void catalogTurnsToChapterAndReadMarkStays() throws Exception {
        final MainActivity a = start().get();
        // Gamma has two titled sections, the first padded with fifty paragraphs. After the jump,
        // the test expects the frame for "Two" to start at page 1.
        fb2("Gamma", "", "<section><title><p>One</p></title>" + "<p>Text.</p>".repeat(50)
                + "</section><section><title><p>Two</p></title><p>End.</p></section>");
        // Gamma is written after start(), so a pull rescans to add it to the library.
        pull(a);
        final ActivityController<ReadActivity> r = read(a, "Gamma");
        // The reader's surface is opened and drawn through PageModeTest's helpers before the
        // catalog is used, so the page reached by the jump can be read back from frames.
        final GL10 gl = PageModeTest.nullGl();
        final ReadSurface surface = PageModeTest.openSurface(r.get(), gl);
        PageModeTest.frames(r.get(), surface, gl, 0);
        final Menu menu = menu(r.get());
        // dk lists the chapters; position 1 is the second section's title.
        menu.performIdentifierAction(R.id.dk, 0);
        assertEquals("Two", dialog().getListView().getItemAtPosition(1));
        shadowOf(dialog().getListView()).performItemClick(1);
        assertEquals(1, PageModeTest.frames(r.get(), surface, gl, 1).firstPage);
        // dq marks the book read, and its title changes to d_ at once.
        menu.performIdentifierAction(R.id.dq, 0);
        assertEquals(a.getString(R.string.d_), menu.findItem(R.id.dq).getTitle().toString());
        r.pause().stop().destroy();
        // The read mark is checked again after COL_SERVER_SYNC is stored and the book is opened in
        // a new reader.
        stored(r.get(), Database.COL_SERVER_SYNC);
        assertEquals(a.getString(R.string.d_), menu(read(a, "Gamma").get()).findItem(R.id.dq).getTitle().toString());
    }

    /** A book in Arabic, scanned into the library, pages right to left, and one in English left to right. */
    @Test
    public void arabicBookPagesRightToLeft() throws Exception {
        final MainActivity a = start().get();
        // The lang element goes before book-title inside title-info, which is where fb2() places
        // info.
        fb2("Arabic", "<lang>ar</lang>", "<p>Arabic</p>");
        fb2("Anglic", "<lang>en</lang>", "<p>Anglic</p>");
        pull(a);
        for (String title : asList("Arabic", "Anglic")) {
            final ReadActivity r = read(a, title).get();
            waitFor(() -> r.getDocument() != null);
            // The pager mode is the first child of read_pages. The expected class name is chosen
            // per title in the loop: RTL for Arabic, LTR for Anglic.
            assertEquals(title.equals("Arabic") ? "PagesModeSingleRtl" : "PagesModeSingleLtr",
                    ((ReadSurface) ((ViewGroup) r.findViewById(R.id.read_pages)).getChildAt(0)).getMode().getClass().getSimpleName());
        }
    }

    /** The reader's scan finds a book whose file moved; picked from the results, it opens as the same library book, and from there next time. */
    @Test
    public void movedBookFoundByReaderScanOpensAsLibraryBook() throws Exception {
        final MainActivity a = start().get();
        final File sub = new File(downloads(), "sub");
        sub.mkdirs();
        // After the move, the path the library stored for Alpha no longer exists, and opening it
        // brings up the reader's sq scan button.
        assertTrue(new File(downloads(), "alpha.fb2").renameTo(new File(sub, "alpha.fb2")));
        final ReadActivity r = read(a, "Alpha").get();
        waitFor(() -> r.findViewById(R.id.sq) != null && r.findViewById(R.id.sq).getVisibility() == View.VISIBLE);
        r.findViewById(R.id.sq).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The looper is idled so the scan's result dialog shows; position 0 is the moved file.
        shadowOf(dialog().getListView()).performItemClick(0);
        waitFor(() -> r.getDocument() != null);
        // The reader's book must keep Alpha's library id, so the moved file is matched to the
        // existing row and no new row is added.
        assertEquals(fragment(a).getDocs().get(0).getId(), r.getBook().getId());
        // A second open from the card must load without another scan, because the library now
        // holds the new path.
        final ReadActivity again = read(a, "Alpha").get();
        waitFor(() -> again.getDocument() != null);
    }

    /** A scanned book's cover shows on its card. */
    @Test
    public void cardShowsBookCover() throws Exception {
        // Copies the star.fb2 test resource, whose book title is "Star Road", into Download.
        // start() is not used, so Alpha and Beta are never written.
        downloads().mkdirs();
        try (InputStream in = getClass().getResourceAsStream("/org/velnerix/service/star.fb2")) {
            Files.copy(in, new File(downloads(), "star.fb2").toPath());
        }
        final MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Scanner.rescan();
        final View card = row(fragment(a), "Star Road");
        // find skips hidden views, so the wait only passes once a shown DocThumbView holds a
        // decoded bitmap.
        waitFor(() -> find(card, v -> v instanceof DocThumbView
                && ((DocThumbView) v).getDrawable() instanceof BitmapDrawable) != null);
    }

    /**
     * Needs a review dialog on screen: it sets the rating and text of the latest dialog, then
     * presses OK.
     */
    static void review(float stars, String text) {
        final AlertDialog w = dialog();
        ((RatingBar) w.findViewById(R.id.review_rating)).setRating(stars);
        ((EditText) w.findViewById(R.id.review_text)).setText(text);
        ok(w);
    }

    /** The document info screen shows the file, writes a review and edits its stars and text, all stored. */
    @Test
    public void aboutDocWritesAndEditsReview() throws Exception {
        final MainActivity a = start().get();
        // Alpha is first in the list, so this is Alpha's id.
        final long id = fragment(a).getDocs().get(0).getId();
        // start only records the intent; the screen is then built from that intent.
        AboutDocActivity.start(a, id);
        final AboutDocActivity d = Robolectric.buildActivity(AboutDocActivity.class,
                shadowOf(a).getNextStartedActivity()).setup().get();
        final View root = d.getWindow().getDecorView();
        waitFor(() -> text(root, "alpha.fb2") != null);
        assertEquals("Alpha", d.getTitle().toString());

        // adf writes a new review; adk then edits its stars and adp its text. Each edit reopens
        // the same review dialog, which review() fills.
        d.findViewById(R.id.adf).performClick();
        review(4, "Fine read");
        waitFor(() -> text(root, "Fine read") != null);
        d.findViewById(R.id.adk).performClick();
        review(2, "Fine read");
        // The stars on adj show the edit before the text edit is made.
        waitFor(() -> ((RatingBar) d.findViewById(R.id.adj)).getRating() == 2);
        d.findViewById(R.id.adp).performClick();
        review(2, "Better again");
        waitFor(() -> text(root, "Better again") != null);
        // Only the first stored review is read, so the edits must have changed the review written
        // first and not appended one.
        final Review r = Database.getInstance().findDocById(id, false).reviews.get(0);
        assertEquals(2, r.rating, 0);
        assertEquals("Better again", r.text);
    }
}
