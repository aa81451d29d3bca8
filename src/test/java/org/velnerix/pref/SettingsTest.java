/*
 * Drives the settings screens end to end under Robolectric. Each test reaches PrefsActivity
 * through MainActivity's menu, opens a page by its preference key, and then clicks rows on that
 * page by view id. After a change the test drops the cached Prefs and reloads them, so it checks
 * what was written to storage rather than what the screen shows. Many tests then open
 * ReadActivity, the scanner or the documents list to see the stored value take effect. forget runs
 * before and after every test. Background work is awaited with NotesTest.waitFor.
 */
package org.velnerix.pref;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;
import java.util.function.Supplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.microedition.khronos.opengles.GL10;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.velnerix.MainActivity;
import org.velnerix.NotesTest;
import org.velnerix.R;
import org.velnerix.book.AppInfo;
import org.velnerix.book.Book;
import org.velnerix.book.DocFile;
import org.velnerix.event.FontRegistry;
import org.velnerix.library.RuriFragment;
import org.velnerix.library.SelectionHost;
import org.velnerix.migrate.Database;
import org.velnerix.service.Scanner;
import org.velnerix.read.ReadActivity;
import org.velnerix.read.pagemode.PageModeTest;
import org.velnerix.read.widget.ReadSurface;
import org.velnerix.saf.SafUtils;
import org.velnerix.SimpleDocsListActivity;
import org.velnerix.UnlockTest;
import org.velnerix.pref.h4.ProgressStyle;
import org.velnerix.pref.h4.SearchEngine;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** Settings from the library menu, then the page's row in the list of pages. */
    private static PrefsActivity settings() {
        // setup runs create, start and resume, so the options menu exists before the click.
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.eu);
        // The intent that MainActivity started is replayed to build the settings activity, so
        // whatever it carries arrives as in the app.
        return Robolectric.buildActivity(PrefsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /** The settings page under key, opened from the list of pages. */
    public static PrefsActivity page(String key) {
        final PrefsActivity a = settings();
        ((PreferenceFragmentCompat) a.getSupportFragmentManager().findFragmentById(R.id.prefs_root))
                .findPreference(key).performClick();
        // The page switch is posted rather than done at once, so the main looper is run before the
        // page's views are looked up.
        ShadowLooper.idleMainLooper();
        return a;
    }

    private static boolean checked(View page, int rowId) {
        // The row id only reaches the row. The checked state sits in its child zr.
        return ((CompoundButton) page.findViewById(rowId).findViewById(R.id.zr)).isChecked();
    }

    /** The settings as a restarted app loads them. */
    private static Prefs reloaded() throws Exception {
        // Clearing the snapshot makes Prefs.get read storage, as a restarted process would.
        UnlockTest.forgetPrefs();
        return Prefs.get();
    }

    /**
     * Runs both before and after each test, so a test neither inherits nor leaves behind a cached
     * snapshot.
     */
    @Before
    @After
    public void forget() throws Exception {
        UnlockTest.forgetPrefs();
    }

    @Test
    public void chooseTheme() throws Exception {
        final PrefsActivity a = page("READERA_PREF_SCREEN_GENERAL");
        assertEquals(a.getString(R.string.a13), a.getTitle().toString());
        final View page = a.findViewById(R.id.prefs_page);
        // a7k starts checked. Clicking a7j moves the check over, so the rows act as a single
        // choice, and the stored result is nightMode on.
        assertTrue(checked(page, R.id.a7k));
        page.findViewById(R.id.a7j).performClick();
        assertTrue(checked(page, R.id.a7j));
        assertFalse(checked(page, R.id.a7k));
        assertTrue(reloaded().nightMode);
    }

    /**
     * The switch rows of the general and page mode pages, turned on, are checked again when the
     * settings are reopened after a restart; the automatic translator shows in the translation row.
     */
    @Test
    public void switchesAreKept() throws Exception {
        // The first array holds the general page's rows and the second the page mode page's,
        // matched by index with keys. Each row is clicked once and must end up on, so every switch
        // starts off.
        final int[][] rows = {{R.id.prefs_night_dim, R.id.prefs_trans_auto, R.id.prefs_dict_lookup, R.id.prefs_simple_mode},
                {R.id.prefs_two_pages, R.id.prefs_auto_crop, R.id.prefs_smart_crop, R.id.prefs_brightness_gesture, R.id.prefs_refresh_on_touch}};
        final String[] keys = {"READERA_PREF_SCREEN_GENERAL", "READERA_PREF_SCREEN_PAGE_MODE"};
        for (int i = 0; i < 2; i++) {
            final View page = page(keys[i]).findViewById(R.id.prefs_page);
            for (int row : rows[i]) {
                page.findViewById(row).performClick();
            }
            if (i == 0) {
                // Only the general page is checked here. After prefs_trans_auto is switched on
                // with no translator installed, the summary of a7l reads this text.
                assertEquals("Automatic, no app", ((TextView) page.findViewById(R.id.a7l).findViewById(android.R.id.summary)).getText().toString());
            }
        }
        // A single reload covers the values from both pages before the pages are reopened.
        final Prefs p = reloaded();
        assertTrue(p.nightDim && p.transAuto && p.dictLookupMode && p.simpleMode && p.twoPagesLayout
                && p.autoCrop && p.smartCrop && p.brightnessGesture && p.refreshOnTouch);
        for (int i = 0; i < 2; i++) {
            // Reopening builds new views from the reloaded settings, so a checked row means the
            // stored value reached the switch.
            final View page = page(keys[i]).findViewById(R.id.prefs_page);
            for (int row : rows[i]) {
                assertTrue(checked(page, row));
            }
        }
    }

    /** A 100-line text open in the reader. */
    private static ActivityController<ReadActivity> read() throws Exception {
        // The file holds 100 lines written by the shared PageModeTest helper.
        final File file = PageModeTest.textFile("book.txt", 100);
        return Robolectric.buildActivity(ReadActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ReadActivity.class).setData(Uri.fromFile(file))).setup();
    }

    /** Reader mode with full screen is kept, and the reader's window goes full screen. */
    @Test
    public void setReaderModeOnWithFullScreen() throws Exception {
        final PrefsActivity a = page("READERA_PREF_SCREEN_READER_MODE");
        // a6r is checked when the page opens.
        assertTrue(checked(a.findViewById(R.id.prefs_page), R.id.a6r));
        a.findViewById(R.id.a6q).performClick();
        // After the a6q click and a looper run, the list of pages is shown again, so the choice
        // closes the page.
        ShadowLooper.idleMainLooper();
        assertTrue(a.findViewById(R.id.prefs_root).isShown());
        final Prefs p = reloaded();
        assertTrue(p.readerModeOn && p.readerModeFull);
        // The window is given focus before the flags are read.
        final ReadActivity r = read().windowFocusChanged(true).get();
        assertTrue((r.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    }

    /** The chosen page mode is kept, and the reader pages that way: mode 3 scrolls the pages as a list. */
    @Test
    public void choosePageMode() throws Exception {
        final View page = page("READERA_PREF_SCREEN_PAGE_MODE").findViewById(R.id.prefs_page);
        // a6i takes the check from a6l and stores pageMode 2.
        page.findViewById(R.id.a6i).performClick();
        assertTrue(checked(page, R.id.a6i));
        assertFalse(checked(page, R.id.a6l));
        assertEquals(2, reloaded().pageMode);

        // a6j is picked next, and the reader is opened with no reload in between.
        page.findViewById(R.id.a6j).performClick();
        final ReadActivity r = read().get();
        // The document loads on another thread, so the reader's views are only inspected once it
        // is set.
        NotesTest.waitFor(() -> r.getDocument() != null);
        // The first child of read_pages is cast to ReadSurface, and its mode is compared by class
        // name.
        assertEquals("PagesModeList", ((ReadSurface) ((ViewGroup) r.findViewById(R.id.read_pages)).getChildAt(0)).getMode().getClass().getSimpleName());
    }

    /** The chosen progress style is kept, and the reader shows the percentage read. */
    @Test
    public void chooseProgressStyle() throws Exception {
        final PrefsActivity a = page("READERA_PREF_SCREEN_PROGRESS");
        // a6v is checked when the page opens. Clicking a6y stores PERCENT_READ and returns to the
        // list of pages.
        assertTrue(checked(a.findViewById(R.id.prefs_page), R.id.a6v));
        a.findViewById(R.id.a6y).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(a.findViewById(R.id.prefs_root).isShown());
        assertEquals(ProgressStyle.PERCENT_READ, reloaded().progressStyle);
        final ReadActivity r = read().get();
        final GL10 gl = PageModeTest.nullGl();
        // The chapter line is read only after frames have been drawn through the opened surface
        // with the GL10 from nullGl.
        PageModeTest.frames(r, PageModeTest.openSurface(r, gl), gl, 0);
        // Only the trailing percent sign is checked, not the number before it.
        assertTrue(((TextView) r.findViewById(R.id.read_chapter)).getText().toString().endsWith("%"));
    }

    /**
     * The general page shows "none" for the dictionary and translator and opens their check pages,
     * where a known app is ticked; unticking moves it to the ignored apps, ticking back again.
     */
    @Test
    public void dictionaryAndTranslatorPagesTickApps() throws Exception {
        // Both packages are registered with a PROCESS_TEXT activity before the page opens.
        install("livio.pack.lang.en_US");
        install("com.google.android.apps.translate");
        final PrefsActivity a = page("READERA_PREF_SCREEN_GENERAL");
        // The suppliers re-read Prefs.get on each call, so every assertion inside tickApp sees the
        // value stored by the latest click.
        tickApp(a, R.id.a7i, "livio.pack.lang.en_US", () -> Prefs.get().dictApps, () -> Prefs.get().dictIgnored);
        // Going back from the dictionary page returns to the general page, where a7l can be
        // clicked.
        a.onBackPressed();
        ShadowLooper.idleMainLooper();
        tickApp(a, R.id.a7l, "com.google.android.apps.translate", () -> Prefs.get().tranApps, () -> Prefs.get().tranIgnored);
        // After the final tick the translator is back in tranApps in storage, not only in the
        // current snapshot.
        assertEquals(Set.of("com.google.android.apps.translate"), reloaded().tranApps);
    }

    /**
     * The scan scopes turn off and on; custom folders show while their scope is on, open in a list
     * and go away from their row; adding one asks the system folder picker. With the usual folders
     * and the whole storage off, a scan leaves a book in Download out.
     */
    @Test
    public void scanScopesAndCustomFolders() throws Exception {
        final File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Books");
        dir.mkdirs();
        ShadowEnvironment.addExternalDir("sdcard");
        // The folder is stored before the page opens, so the page lists it as its only custom
        // folder.
        Prefs.setScanDirs(Set.of(dir.getPath()));
        final PrefsActivity a = page("READERA_PREF_SCREEN_SCAN");
        // a72 and a77 turn two scopes off. The folder list stays hidden until a75 turns custom
        // folders on.
        a.findViewById(R.id.a72).performClick();
        a.findViewById(R.id.a77).performClick();
        final ViewGroup folders = a.findViewById(R.id.aeq);
        assertFalse(folders.isShown());
        a.findViewById(R.id.a75).performClick();
        assertTrue(folders.isShown());
        assertEquals(dir.getPath(), ((TextView) folders.findViewById(R.id.aep)).getText().toString());

        // a92 starts the system folder picker. getNextStartedActivity also removes that intent
        // from the queue, so the wait below looks at the next one.
        a.findViewById(R.id.a92).performClick();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, shadowOf(a).getNextStartedActivity().getAction());
        folders.getChildAt(0).performClick();
        // The folder row opens its list only after background work. peek leaves the intent queued
        // for the get that follows.
        NotesTest.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(SimpleDocsListActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // The row's aeo button removes the folder, leaving no rows.
        folders.findViewById(R.id.aeo).performClick();
        assertEquals(0, folders.getChildCount());

        final Prefs p = reloaded();
        // Expected storage now: scanAuto and scanOther off, custom folders on, and an empty folder
        // set.
        assertTrue(!p.scanAuto && !p.scanOther && p.scanCustomDirs && p.scanDirs.isEmpty());

        // Any scan already running must finish first, so the rescan below starts on the current
        // settings.
        NotesTest.waitFor(() -> !Scanner.isScanning());
        final File book = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "left.fb2");
        book.getParentFile().mkdirs();
        // A minimal FB2 file in Download. With these scopes the scan must skip it, so no files row
        // has its path.
        Files.write(book.toPath(), "<FictionBook><description><title-info><book-title>Left</book-title></title-info></description></FictionBook>\n".getBytes());
        Scanner.rescan();
        NotesTest.waitFor(() -> !Scanner.isScanning());
        assertEquals(0, DatabaseUtils.longForQuery(Database.getInstance().getDatabase(),
                "SELECT COUNT(*) FROM files WHERE file_path = ?", new String[]{book.getAbsolutePath()}));
    }

    /** Mode 3 previewed from its row opens the reader scrolling the pages as a list. */
    @Test
    public void previewPageMode() throws Exception {
        final File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "book.txt");
        Files.write(file.toPath(), "Line of the book\n".repeat(100).getBytes());
        // The library holds exactly this one document when the preview is asked for.
        Database.getInstance().insertDoc(new Book(Uri.fromFile(file), true, new DocFile(0, file, 0, false)));
        final PrefsActivity a = page("READERA_PREF_SCREEN_PAGE_MODE");
        // a6j is chosen first. Its row icon then asks for the preview, which starts ReadActivity
        // after background work.
        a.findViewById(R.id.a6j).performClick();
        a.findViewById(R.id.a6j).findViewById(R.id.prefs_row_icon).performClick();
        NotesTest.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        // The started intent is replayed into a ReadActivity, and the mode it opens in is checked.
        final ReadActivity r = Robolectric.buildActivity(ReadActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        NotesTest.waitFor(() -> r.getDocument() != null);
        assertEquals("PagesModeList", ((ReadSurface) ((ViewGroup) r.findViewById(R.id.read_pages)).getChildAt(0)).getMode().getClass().getSimpleName());
    }

    /** A library document of file; an inactive one is out of the library. */
    private static long doc(File file, boolean active) throws Exception {
        final Database db = Database.getInstance();
        final long id = db.insertDoc(new Book(Uri.fromFile(file), true, new DocFile(0, file, 0, false)));
        if (!active) {
            final ContentValues inactive = new ContentValues();
            inactive.put("doc_active", 0);
            db.updateDocValues(id, inactive, "test");
        }
        return id;
    }

    /** The excluded documents' row lists the documents that are out of the library, and no others. */
    @Test
    public void excludedRowListsExcludedDocs() throws Exception {
        final File dir = RuntimeEnvironment.getApplication().getFilesDir();
        doc(new File(dir, "in.txt"), true);
        // One document in the library and one out. The list must hold only the id of the one out.
        final long out = doc(new File(dir, "out.txt"), false);
        final PrefsActivity a = page("READERA_PREF_SCREEN_EXCL");
        // va starts SimpleDocsListActivity, which is built from that intent.
        a.findViewById(R.id.va).performClick();
        final SimpleDocsListActivity s = Robolectric.buildActivity(SimpleDocsListActivity.class,
                shadowOf(a).getNextStartedActivity()).setup().get();
        final RuriFragment f = (RuriFragment) s.getSupportFragmentManager().findFragmentById(R.id.content);
        // The list fills on another thread, so it is read only once it is non-empty.
        NotesTest.waitFor(() -> f.getDocs() != null && !f.getDocs().isEmpty());
        assertEquals(1, f.getDocs().size());
        assertEquals(out, f.getDocs().get(0).getId());
    }

    /**
     * The page counts the documents out of the library; a folder picked in the system folder picker
     * is listed and kept as excluded, a scan then takes its book out of the library (counted and
     * listed on the page) but keeps one elsewhere, and the row's remove button takes the folder off
     * the list and the settings, so the next scan brings the book back.
     */
    @Test
    public void excludedFolderIsListedLeftOutOfScanAndRemoved() throws Exception {
        final File root = Environment.getExternalStorageDirectory();
        // gone.txt is never written to disk. It is the one inactive document that makes the first
        // count read "1".
        doc(new File(root, "gone.txt"), false);
        final File dir = new File(root, "Books");
        final File left = new File(dir, "left.fb2");
        final File kept = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "kept.fb2");
        for (File book : new File[]{left, kept}) { // of other sizes, so two documents
            book.getParentFile().mkdirs();
            Files.write(book.toPath(), ("<FictionBook><description><title-info><book-title>" + (book == left ? "Left" : "Kept book") + "</book-title></title-info></description></FictionBook>\n").getBytes());
        }
        // The scan adds both books as active documents.
        rescan();
        PrefsActivity a = page("READERA_PREF_SCREEN_EXCL");
        // v_ shows how many documents are out of the library.
        NotesTest.waitFor(() -> "1".contentEquals(((TextView) a.findViewById(R.id.v_)).getText()));

        // The picker is started for a result, which the test then supplies itself.
        a.findViewById(R.id.prefs_excl_add).performClick();
        final ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, r.intent.getAction());
        // Builds the tree URI the picker would return for primary:Books. It is paired with a
        // cursor in SafUtils.PROJECTION column order holding one directory row, so the activity
        // can query the folder's name and type.
        final Uri tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:Books");
        final RoboCursor books = new RoboCursor();
        books.setColumnNames(Arrays.asList(SafUtils.PROJECTION));
        books.setResults(new Object[][]{{"primary:Books", "Books", DocumentsContract.Document.MIME_TYPE_DIR, 0L, 0L}});
        shadowOf(a.getContentResolver()).setCursor(DocumentsContract.buildDocumentUriUsingTree(tree, "primary:Books"), books);
        // The result carries read and persistable grants. The page must turn the tree into the
        // storage path of dir.
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(tree).addFlags(
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));
        final ViewGroup folders = a.findViewById(R.id.prefs_excl_list);
        assertEquals(1, folders.getChildCount());
        assertEquals(dir.getPath(), ((TextView) folders.findViewById(R.id.aep)).getText().toString());
        // The excluded folder is stored as its plain path.
        assertEquals(Set.of(dir.getPath()), reloaded().excludedDirs);

        rescan();
        // After the scan, left is inactive and kept stays active, so only the excluded folder is
        // affected.
        assertEquals(Arrays.asList(false, true), Arrays.asList(active(left), active(kept)));
        final PrefsActivity again = page("READERA_PREF_SCREEN_EXCL");
        // The count is now 2: gone.txt and left.fb2.
        NotesTest.waitFor(() -> "2".contentEquals(((TextView) again.findViewById(R.id.v_)).getText()));
        again.findViewById(R.id.va).performClick();
        final SimpleDocsListActivity s = Robolectric.buildActivity(SimpleDocsListActivity.class,
                shadowOf(again).getNextStartedActivity()).setup().get();
        final RuriFragment f = (RuriFragment) s.getSupportFragmentManager().findFragmentById(R.id.content);
        // The book inside the folder is matched by the title "left", not the FB2 book title
        // "Left".
        NotesTest.waitFor(() -> f.getDocs() != null && f.getDocs().size() == 2
                && f.getDocs().stream().anyMatch(d -> "left".equals(d.getTitle())));

        // folders still refers to the view found on the first activity, and its remove button
        // clears both the row and the stored set.
        folders.findViewById(R.id.aeo).performClick();
        assertEquals(0, folders.getChildCount());
        assertEquals(Set.of(), reloaded().excludedDirs);
        rescan();
        // With the folder gone from the settings, the next scan makes left active again.
        assertTrue(active(left));
    }

    private static void rescan() throws InterruptedException {
        // Waiting before and after means the rescan neither overlaps a running scan nor returns
        // before its results are stored.
        NotesTest.waitFor(() -> !Scanner.isScanning());
        Scanner.rescan();
        NotesTest.waitFor(() -> !Scanner.isScanning());
    }

    private static boolean active(File book) {
        // Joins docs to files by path. longForQuery throws when no row matches, so the book must
        // already be in the database.
        return DatabaseUtils.longForQuery(Database.getInstance().getDatabase(), "SELECT d.doc_active FROM docs d, files f"
                + " WHERE f.doc_id = d.doc_id AND f.file_path = ?", new String[]{book.getAbsolutePath()}) == 1;
    }

    /** A font that is not installed, tapped on the font page, downloads from the server and shows as installed. */
    @Test
    public void chooseFontDownloadsIt() throws Exception {
        // An in-memory zip with one font entry holding a single byte.
        final ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(zip)) {
            z.putNextEntry(new ZipEntry("PT_Serif-Regular.ttf"));
            z.write(1);
        }
        // Port 0 lets the system pick a free port, which is read back for download_host.
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only the font's path is served. HttpServer answers any other path with 404.
        server.createContext("/data/v1/fonts/PT_Serif.zip", x -> {
            x.sendResponseHeaders(200, zip.size());
            x.getResponseBody().write(zip.toByteArray());
            x.close();
        });
        server.start();
        // download_host points the app's downloads at the local server. commit writes it before
        // the page opens.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("download_host", "http://127.0.0.1:" + server.getAddress().getPort()).commit();
        // Font rows sit two levels under prefs_page. The third row must be PT Serif, which its
        // title confirms.
        final ViewGroup list = (ViewGroup) ((ViewGroup) page("READERA_PREF_SCREEN_FONTS").findViewById(R.id.prefs_page)).getChildAt(0);
        final ViewGroup rows = (ViewGroup) list.getChildAt(0);
        // The supplier looks the row up again each time, so the checks see the row as it is after
        // the download.
        final Supplier<View> row = () -> rows.getChildAt(2);
        assertEquals("PT Serif", ((TextView) row.get().findViewById(android.R.id.title)).getText().toString());
        // The summary stays hidden until the font is installed.
        assertFalse(row.get().findViewById(android.R.id.summary).isShown());
        row.get().performClick();
        NotesTest.waitFor(() -> row.get().findViewById(android.R.id.summary).isShown());
        server.stop(0);
        assertEquals("Installed", ((TextView) row.get().findViewById(android.R.id.summary)).getText().toString());
        assertTrue(FontRegistry.isInstalled(FontRegistry.find("PT Serif")));
    }

    /** The About row under the list of pages shows the app's version. */
    @Test
    public void aboutRowShowsVersion() {
        final PrefsActivity a = settings();
        final RecyclerView list = ((PreferenceFragmentCompat) a.getSupportFragmentManager()
                .findFragmentById(R.id.prefs_root)).getListView();
        // A RecyclerView creates its children only during layout, so it is measured and laid out
        // tall enough to bind the rows down to About.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 3000);
        boolean shown = false;
        for (int i = 0; i < list.getChildCount(); i++) {
            final TextView summary = list.getChildAt(i).findViewById(android.R.id.summary);
            // Any bound row whose summary equals bb formatted with "1.0" passes.
            shown |= a.getString(R.string.bb, "1.0").contentEquals(summary.getText());
        }
        assertTrue(shown);
    }

    /** The engine chosen on the web search page makes the URL that the reader's web search opens in the browser. */
    @Test
    public void chosenSearchEngineServesWebSearch() throws Exception {
        // Besides the PROCESS_TEXT filter from install, the package gets a browsable https VIEW
        // filter.
        install("org.mozilla.firefox");
        final IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("https");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addIntentFilterForActivity(new ComponentName("org.mozilla.firefox", "org.mozilla.firefox.Lookup"), filter);
        final PrefsActivity a = page("READERA_PREF_SCREEN_GENERAL");
        a.findViewById(R.id.a7m).performClick();
        ShadowLooper.idleMainLooper();
        ((ViewGroup) ((ViewGroup) a.findViewById(R.id.prefs_page)).getChildAt(0)).getChildAt(SearchEngine.BING.ordinal()).performClick();
        // A plain Activity hosts SelectionHost. The popup's lookup_web button starts the view
        // intent from that activity.
        final Activity reader = Robolectric.buildActivity(Activity.class).setup().get();
        new SelectionHost(reader).showTextActions("quay");
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.lookup_web).performClick();
        final Uri uri = shadowOf(reader).getNextStartedActivity().getData();
        // The URL must use the chosen engine's host and carry the selected text as q.
        assertEquals("www.bing.com", uri.getHost());
        assertEquals("quay", uri.getQueryParameter("q"));
        assertEquals(SearchEngine.BING, reloaded().webSearchEngine);
    }

    /**
     * The row's summary first reads string sq, and clicking the row opens the check page. The test
     * looks for the checkbox whose AppInfo tag matches pkg. A ticked box means the package is in
     * apps: unticking moves it to ignored, and ticking again moves it back.
     */
    private static void tickApp(PrefsActivity a, int rowId, String pkg, Supplier<Set<String>> apps,
                                Supplier<Set<String>> ignored) {
        final View row = a.findViewById(R.id.prefs_page).findViewById(rowId);
        assertEquals(a.getString(R.string.sq), ((TextView) row.findViewById(android.R.id.summary)).getText().toString());
        row.performClick();
        ShadowLooper.idleMainLooper();
        // The checkboxes sit three levels under prefs_page.
        final ViewGroup list = (ViewGroup) ((ViewGroup) ((ViewGroup) a.findViewById(R.id.prefs_page)).getChildAt(0)).getChildAt(0);
        CheckBox box = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            if (pkg.equals(((AppInfo) list.getChildAt(i).getTag()).packageName)) {
                box = (CheckBox) list.getChildAt(i);
            }
        }
        assertTrue(box.isChecked());
        box.performClick();
        assertEquals(Set.of(), apps.get());
        assertEquals(Set.of(pkg), ignored.get());
        box.performClick();
        assertEquals(Set.of(pkg), apps.get());
        assertEquals(Set.of(), ignored.get());
    }

    /**
     * Registers pkg with a ".Lookup" activity that handles ACTION_PROCESS_TEXT for text/plain.
     */
    private static void install(String pkg) throws Exception {
        final ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        final PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        pm.installPackage(pi);
        final ComponentName cn = new ComponentName(pkg, pkg + ".Lookup");
        pm.addActivityIfNotPresent(cn);
        final IntentFilter filter = new IntentFilter(Intent.ACTION_PROCESS_TEXT);
        filter.addDataType("text/plain");
        pm.addIntentFilterForActivity(cn, filter);
    }
}
