/*
 * Tests the main library list in RuriFragment through Robolectric. It covers navigation and back,
 * sort and grouping kept across restarts, swipes with undo, collections, selection, moving and
 * trashing, scan and storage-access prompts, paging, search, favorites and filters. Each test
 * starts from the scanned Alpha and Beta of LibraryTestBase or builds MainActivity bare, acts
 * through menus, nav items, dialogs and rows, then polls the fragment's state or the database.
 * Private members such as swipeCallback are reached by reflection, and database checks read the
 * docs, tags, reviews and language tables with raw SQL.
 */
package org.velnerix.library;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.velnerix.FilepickerActivity;
import org.velnerix.MainActivity;
import org.velnerix.Premium;
import org.velnerix.R;
import org.velnerix.SimpleDocsListActivity;
import org.velnerix.UnlockActivity;
import org.velnerix.book.LangInfo;
import org.velnerix.core.DocsIndex;
import org.velnerix.event.LocationAddedEvent;
import org.velnerix.library.cards.DateLabelCard;
import org.velnerix.migrate.Database;
import org.velnerix.pref.Prefs;
import org.velnerix.pref.PrefsActivity;
import org.velnerix.pref.SettingsTest;
import org.velnerix.read.ReadActivity;
import org.velnerix.service.LibraryPaths;
import org.velnerix.service.RuriHelper;
import org.velnerix.service.Scanner;

/** The library screen, from the app's start on a scanned library. */
public class RuriFragmentTest extends LibraryTestBase {

    /**
     * Waits for the list to finish loading as well as switch mode, so rows read next belong to the
     * new list.
     */
    static void nav(MainActivity a, int id, LangInfo.Mode mode) throws InterruptedException {
        ((NavigationView) a.findViewById(R.id.library_nav)).getMenu().performIdentifierAction(id, 0);
        waitFor(() -> fragment(a).getDocMode() == mode && !fragment(a).isLoading());
    }

    /** A sub-list opens in place, survives rotation; back leaves favorites-only, goes up, then exits on a second press. */
    @Test
    public void subListOpensInPlaceAndBackStepsOut() throws Exception {
        final ActivityController<MainActivity> c = start();
        assertEquals(asList("Alpha", "Beta"), titles(fragment(c.get())));
        // Waits for the initial list to be laid out before the nav item is used.
        row(fragment(c.get()), "Beta");
        nav(c.get(), R.id.nav_authors, LangInfo.Mode.AUTHORS);
        // A tap opens the author in place: the list narrows to that author's books and the
        // activity title becomes the author's name.
        row(fragment(c.get()), "Abe Cox").performClick();
        waitFor(() -> titles(fragment(c.get())).equals(singletonList("Beta")));
        assertEquals("Abe Cox", c.get().getTitle());

        // recreate replaces both the activity and the fragment, so the new instances are read
        // afterwards; the author list and mode must be restored.
        c.recreate();
        final MainActivity a = c.get();
        final RuriFragment f = fragment(a);
        waitFor(() -> titles(f).equals(singletonList("Beta")));
        assertEquals(LangInfo.Mode.AUTHOR, f.getDocMode());

        a.onBackPressed();
        // getFolders() non-null means the Authors entries have loaded.
        waitFor(() -> f.getDocMode() == LangInfo.Mode.AUTHORS && f.getFolders() != null);
        shadowOf(a).clickMenuItem(R.id.dn);
        assertTrue(f.isFavoritesOnly());
        // Back steps out one level at a time. The first press leaves favorites-only and stays in
        // Authors; the next shows the fl toast without finishing; only a press after that
        // finishes.
        a.onBackPressed();
        assertFalse(f.isFavoritesOnly());
        assertEquals(LangInfo.Mode.AUTHORS, f.getDocMode());
        a.onBackPressed();
        assertEquals(a.getString(R.string.fl), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    /** Sort is kept per list, grouping for all; both and the last author survive a restart. */
    @Test
    public void sortGroupingAndLastPlaceSurviveRestart() throws Exception {
        final ActivityController<MainActivity> c = start();
        final RuriFragment f = fragment(c.get());
        // Author sort puts Beta, by Abe Cox, before Alpha, by Zed Roe, reversing the name order.
        shadowOf(c.get()).clickMenuItem(R.id.sort_author);
        waitFor(() -> titles(f).equals(asList("Beta", "Alpha")));
        shadowOf(c.get()).clickMenuItem(R.id.grouping_grid);
        // The grid grouping shows as a two-span GridLayoutManager.
        waitFor(() -> ((GridLayoutManager) f.recycler.getLayoutManager()).getSpanCount() == 2);
        nav(c.get(), R.id.nav_authors, LangInfo.Mode.AUTHORS);
        row(f, "Zed Roe").performClick();
        waitFor(() -> titles(f).equals(singletonList("Alpha")));
        // The author's own list still sorts by NAME because the sort order is kept per list.
        assertEquals(SortOrder.NAME, f.getSortOrder());
        // The whole activity is destroyed and a new one built, so only stored state can bring back
        // the sort, the grid and the last place.
        c.pause().stop().destroy();

        final MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        final RuriFragment f2 = fragment(a);
        waitFor(() -> titles(f2).equals(asList("Beta", "Alpha")));
        assertEquals(SortOrder.AUTHOR, f2.getSortOrder());
        assertEquals(2, ((GridLayoutManager) f2.recycler.getLayoutManager()).getSpanCount());
        // Asking for Authors comes back in AUTHOR mode, because the last author opened, Zed Roe,
        // is restored.
        nav(a, R.id.nav_authors, LangInfo.Mode.AUTHOR);
        assertEquals("Zed Roe", f2.getCurrentDoc().getName());
    }

    /** A new collection made from the list's extra entry; a swiped card leaves it, and undo puts it back. */
    @Test
    public void swipeTakesDocOutOfCollectionWithUndo() throws Exception {
        final MainActivity a = start().get();
        final RuriFragment f = fragment(a);
        newCollection(a, f);
        row(f, "Sci/Fi").performClick();
        waitFor(() -> titles(f).equals(singletonList("Alpha")));

        // swipeCallback is private, so it is read by reflection to call the swipe directly.
        final Field field = RuriFragment.class.getDeclaredField("swipeCallback");
        field.setAccessible(true);
        final ItemTouchHelper.SimpleCallback swipe = (ItemTouchHelper.SimpleCallback) field.get(f);
        final RecyclerView.ViewHolder h = f.recycler.getChildViewHolder(row(f, "Alpha"));
        // Inside a collection, cards swipe both ways.
        assertEquals(ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, swipe.getSwipeDirs(f.recycler, h));
        swipe.onSwiped(h, ItemTouchHelper.LEFT);
        // tags() counts rows of the tags table. Swiping Alpha out of Sci/Fi drops its one link to
        // 0, and undo must restore exactly 1.
        waitFor(() -> tags() == 0 && titles(f).isEmpty());
        waitFor(() -> a.findViewById(com.google.android.material.R.id.snackbar_action) != null);
        a.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        waitFor(() -> tags() == 1 && titles(f).equals(singletonList("Alpha")));
    }

    /**
     * A swiped review card clears its review and undo writes it back as it was; the menu's clear,
     * once confirmed, clears the list.
     */
    @Test
    public void swipedReviewComesBackWithUndoAndClearRemovesIt() throws Exception {
        final MainActivity a = start().get();
        final RuriFragment f = fragment(a);
        // A review of 4 stars, text "Good" and time 1000 for Alpha. The snapshot holds its id and
        // time, so undo must write the same row back, not a new one.
        Database.getInstance().insertReview(f.getDocs().get(0).getId(), 4f, "Good", 1000L);
        final String stored = reviews();
        nav(a, R.id.nav_reviews, LangInfo.Mode.REVIEWS);
        swipe(f, "Alpha");
        // The card leaving the recycler is checked separately from the table, since the list can
        // lag the database.
        waitFor(() -> reviews().isEmpty() && text(f.recycler, "Alpha") == null);
        waitFor(() -> a.findViewById(com.google.android.material.R.id.snackbar_action) != null);
        a.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        row(f, "Alpha");
        assertEquals(stored, reviews());

        // d0 only asks (a_e); the reviews stay unchanged until OK.
        shadowOf(a).clickMenuItem(R.id.d0);
        assertEquals(a.getString(R.string.a_e), message(dialog()));
        assertEquals(stored, reviews());
        ok(dialog());
        waitFor(() -> reviews().isEmpty() && titles(f).isEmpty() && text(f.recycler, "Alpha") == null);
    }

    /** The stored reviews, one "id doc rating text time" line each. */
    static String reviews() {
        // No ORDER BY, so several reviews come in SQLite's order. For example, one review of 4
        // stars with text Good at time 1000 ends in "4.0 Good 1000".
        final StringBuilder b = new StringBuilder();
        try (Cursor c = Database.getInstance().getDatabase().rawQuery(
                "SELECT review_id, doc_id, review_rating, review_text, review_time FROM reviews", null)) {
            while (c.moveToNext()) {
                b.append(c.getLong(0)).append(' ').append(c.getLong(1)).append(' ').append(c.getFloat(2))
                        .append(' ').append(c.getString(3)).append(' ').append(c.getLong(4)).append('\n');
            }
        }
        return b.toString();
    }

    /** The collection opened in its own screen from its entry's dialog: a swiped card leaves it. */
    @Test
    public void swipeInCollectionScreenTakesDocOut() throws Exception {
        final MainActivity a = start().get();
        newCollection(a, fragment(a));
        // OK in the collection's entry dialog opens it in a separate SimpleDocsListActivity, whose
        // own fragment is used below.
        row(fragment(a), "Sci/Fi").performLongClick();
        ok(dialog());
        final SimpleDocsListActivity s = Robolectric.buildActivity(SimpleDocsListActivity.class,
                shadowOf(a).getNextStartedActivity()).setup().get();
        final RuriFragment c = (RuriFragment) s.getSupportFragmentManager().findFragmentById(R.id.content);
        waitFor(() -> titles(c).equals(singletonList("Alpha")));
        swipe(c, "Alpha");
        waitFor(() -> tags() == 0 && titles(c).isEmpty());
    }

    /** The simple mode turned on in the settings: the list's cards no longer swipe, and a pull does not rescan. */
    @Test
    public void simpleModeFromSettingsStopsSwipeAndPull() throws Exception {
        final MainActivity a = start().get();
        final RuriFragment f = fragment(a);
        final SwipeRefreshLayout pull = a.findViewById(R.id.ahd);
        final Field field = RuriFragment.class.getDeclaredField("swipeCallback");
        field.setAccessible(true);
        final ItemTouchHelper.SimpleCallback swipe = (ItemTouchHelper.SimpleCallback) field.get(f);
        // The swipe directions of a card are read through the private swipeCallback, before and
        // after the setting changes.
        assertEquals(ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, swipe.getSwipeDirs(f.recycler, f.recycler.getChildViewHolder(row(f, "Alpha"))));
        // SwipeRefreshLayout starts a refresh only when its child cannot scroll up, so false here
        // means a pull rescans, and true after simple mode means it cannot.
        assertFalse(pull.canChildScrollUp());
        // The setting is changed on SettingsTest's general page; the fragment must pick it up
        // without being rebuilt.
        SettingsTest.page("READERA_PREF_SCREEN_GENERAL").findViewById(R.id.prefs_simple_mode).performClick();
        assertEquals(0, swipe.getSwipeDirs(f.recycler, f.recycler.getChildViewHolder(row(f, "Alpha"))));
        assertTrue(pull.canChildScrollUp());
    }

    /** The swipe of the card that shows title, as the list's touch helper hands it on. */
    static void swipe(RuriFragment f, String title) throws Exception {
        final Field field = RuriFragment.class.getDeclaredField("swipeCallback");
        field.setAccessible(true);
        ((ItemTouchHelper.SimpleCallback) field.get(f)).onSwiped(
                f.recycler.getChildViewHolder(row(f, title)), ItemTouchHelper.RIGHT);
    }

    /** Makes the collection "Sci/Fi" (a name holding "/") holding Alpha, from the collections list's extra entry. */
    static void newCollection(MainActivity a, RuriFragment f) throws InterruptedException {
        nav(a, R.id.nav_collections, LangInfo.Mode.COLLECTIONS);
        // The j2 row is the list's extra entry, which opens a name dialog with one EditText.
        row(f, a.getString(R.string.j2)).performClick();
        AlertDialog d = dialog();
        ((EditText) find(d.getWindow().getDecorView(), v -> v instanceof EditText)).setText("Sci/Fi");
        ok(d);
        // d is reassigned below, so the name dialog is kept in a final local for the lambda. The
        // wait ends when a different dialog, the document chooser, becomes the latest.
        final AlertDialog name = d;
        waitFor(() -> ShadowDialog.getLatestDialog() != name);
        d = dialog();
        // Position 0 of the chooser is Alpha, the first scanned book, so the collection holds
        // Alpha only.
        d.getListView().performItemClick(null, 0, 0);
        ok(d);
    }

    /** A collection deleted from its entry's dialog leaves the list, and undo brings it back with its doc. */
    @Test
    public void deletedCollectionComesBackWithUndo() throws Exception {
        final MainActivity a = start().get();
        final RuriFragment f = fragment(a);
        newCollection(a, f);
        row(f, "Sci/Fi").performLongClick();
        // The entry dialog's neutral button deletes the collection.
        dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        waitFor(() -> tags() == 0 && text(f.recycler, "Sci/Fi") == null);
        waitFor(() -> a.findViewById(com.google.android.material.R.id.snackbar_action) != null);
        a.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        waitFor(() -> tags() == 1);
        // A list that has no place yet leaves the collection that came back alone.
        new RuriFragment().onEventMainThread(new LocationAddedEvent(new LangInfo(LangInfo.Mode.COLLECTION, null, "Sci/Fi")));
        // The restored collection must still hold Alpha, so undo brought back its link too.
        row(f, "Sci/Fi").performClick();
        waitFor(() -> titles(f).equals(singletonList("Alpha")));
    }

    /** The list's progress, asked for again after the list hid it, shows again after its delay. */
    @Test
    public void progressShowsAgainAfterListHidesIt() throws Exception {
        // Built without start(): no books are needed, only a fragment whose load has ended.
        final RuriFragment f = fragment(Robolectric.buildActivity(MainActivity.class).setup().get());
        waitFor(() -> !f.isLoading());
        final View progress = f.getView().findViewById(R.id.h4);
        // The progress is asked for, then the looper runs 1000 ms, past the delay before it shows.
        f.statusView.showProgressDefault(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(progress.isShown());
        // Hiding the layouts must not cancel a later request: the second request shows the
        // progress again after the same delay.
        f.statusView.hideLayouts();
        f.statusView.showProgressDefault(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(progress.isShown());
    }

    static long tags() {
        return DatabaseUtils.queryNumEntries(Database.getInstance().getDatabase(), "tags");
    }

    /** Long tap starts the selection, a tap adds to it, the host shows the count, back ends it. */
    @Test
    public void multiSelectShowsCountAndBackEndsIt() throws Exception {
        final MainActivity a = start().get();
        final RuriFragment f = fragment(a);
        // The long tap selects Alpha and the tap adds Beta, so the selection popup reads
        // library_selected formatted with 2.
        row(f, "Alpha").performLongClick();
        row(f, "Beta").performClick();
        assertTrue(f.isSelectionMode());
        assertTrue(f.isSelected(f.getDocs().get(1).getId()));
        waitFor(() -> f.getSelectionHost().isShown());
        assertNotNull(text(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(),
                a.getString(R.string.library_selected, 2)));
        // Back only ends the selection; the host popup is checked to hide afterwards.
        a.onBackPressed();
        assertFalse(f.isSelectionMode());
        waitFor(() -> !f.getSelectionHost().isShown());
    }

    /** The selection bar's move puts the selected doc's file into the picked folder; undo moves it back. */
    @Test
    public void movedDocComesBackWithUndo() throws Exception {
        // sub is made before the scan, so the Download listing holds the folder besides the two
        // books.
        final File sub = new File(downloads(), "sub");
        sub.mkdirs();
        final MainActivity a = start().get();
        final RuriFragment f = fragment(a);
        // Opens Download as a folder list, where a move changes what is listed.
        f.openDocDirect(RuriHelper.getForDirectory(downloads()));
        waitFor(() -> f.getDocMode() == LangInfo.Mode.DIR && titles(f).equals(asList("Alpha", "Beta")));
        row(f, "Alpha").performLongClick();
        waitFor(() -> f.getSelectionHost().isShown());
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.selection_move).performClick();
        final ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        // The picker is not driven: the result is answered directly with sub's path as the chosen
        // folder.
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK,
                new Intent().putExtra(FilepickerActivity.EXTRA_CHOSEN_FILE, sub.getPath()));
        // Alpha leaves the Download list and its file lands in sub; undo must move the file back
        // and list it again.
        waitFor(() -> titles(f).equals(singletonList("Beta")) && new File(sub, "alpha.fb2").exists());
        waitFor(() -> a.findViewById(com.google.android.material.R.id.snackbar_action) != null);
        a.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        waitFor(() -> titles(f).equals(asList("Alpha", "Beta")) && new File(downloads(), "alpha.fb2").exists());
    }

    /** The selection bar's delete sends the selected doc to the trash; undo takes it back. */
    @Test
    public void deletedDocGoesToTrashAndUndoTakesItBack() throws Exception {
        final MainActivity a = start().get();
        final RuriFragment f = fragment(a);
        row(f, "Alpha").performLongClick();
        waitFor(() -> f.getSelectionHost().isShown());
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.selection_delete).performClick();
        waitFor(() -> titles(f).equals(singletonList("Beta")));
        // The deleted doc is listed under Trash alone.
        nav(a, R.id.nav_trash, LangInfo.Mode.TRASH);
        waitFor(() -> titles(f).equals(singletonList("Alpha")));
        nav(a, R.id.nav_docs, LangInfo.Mode.DOCS);
        // Back in Docs, the list is laid out with Beta before the snackbar's undo is used.
        row(f, "Beta");
        waitFor(() -> a.findViewById(com.google.android.material.R.id.snackbar_action) != null);
        a.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        waitFor(() -> titles(f).equals(asList("Alpha", "Beta")));
    }

    /** Without storage access an empty library says so and the scan button asks for access; with it, the button scans. */
    @Test
    public void emptyLibraryScanButtonAsksAccessThenScans() throws Exception {
        final AppOpsManager ops = RuntimeEnvironment.getApplication().getSystemService(AppOpsManager.class);
        final int uid = RuntimeEnvironment.getApplication().getApplicationInfo().uid;
        // The mode set on op 92 for this app's uid and package is what the test flips to make
        // storage access denied here and allowed below.
        shadowOf(ops).setMode(92, uid, "org.velnerix", AppOpsManager.MODE_ERRORED);
        // Built without start(): no books were written, so the empty text ad0 shows.
        final MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        final RuriFragment f = fragment(a);
        waitFor(() -> text(f.getView(), a.getString(R.string.ad0)) != null);
        final View fab = a.findViewById(R.id.a13);
        waitFor(() -> fab.getVisibility() == View.VISIBLE);
        fab.performClick();
        // Without access, the scan button only explains (scan_no_access); OK opens the all-files
        // access settings screen.
        assertEquals(a.getString(R.string.scan_no_access), message(dialog()));
        ok(dialog());
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                shadowOf(a).getNextStartedActivity().getAction());

        shadowOf(ops).setMode(92, uid, "org.velnerix", AppOpsManager.MODE_ALLOWED);
        // Only Gamma exists on disk, so the scan after access is allowed must list Gamma alone and
        // drop the empty text.
        book("Gamma", "Ann", "Lee");
        fab.performClick();
        assertEquals(a.getString(R.string.scan_message), message(dialog()));
        ok(dialog());
        waitFor(() -> titles(f).equals(singletonList("Gamma")));
        row(f, "Gamma");
        assertNull(text(f.getView(), a.getString(R.string.ad0)));
    }

    /** With custom folders as the only scan scope, a library that has books shows no scan button. */
    @Test
    public void customFoldersAloneHideScanButton() throws Exception {
        // Custom folders become the only scan scope: the custom dirs hold Download, and the
        // automatic and other scans are off.
        Prefs.setScanDirs(Collections.singleton(downloads().getPath()));
        Prefs.setScanCustomDirs(true);
        Prefs.setScanAuto(false);
        Prefs.setScanOther(false);
        final MainActivity a = start().get();
        // One second of looper time passes, so a delayed showing of the scan button would have
        // happened before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotEquals(View.VISIBLE, a.findViewById(R.id.a13).getVisibility());
    }

    /** Without storage access the downloads list prompts for it, and the prompt's action asks for it. */
    @Test
    public void downloadsWithoutAccessPromptsForIt() throws Exception {
        final AppOpsManager ops = RuntimeEnvironment.getApplication().getSystemService(AppOpsManager.class);
        shadowOf(ops).setMode(92, RuntimeEnvironment.getApplication().getApplicationInfo().uid, "org.velnerix",
                AppOpsManager.MODE_ERRORED);
        final MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        nav(a, R.id.nav_downloads, LangInfo.Mode.DOWNLOADS);
        // Reading from android.R.id.content takes in the snackbar holding the prompt, not only the
        // list.
        waitFor(() -> text(a.findViewById(android.R.id.content), a.getString(R.string.storage_access_prompt)) != null);
        a.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                shadowOf(a).getNextStartedActivity().getAction());
    }

    /**
     * A pull at the top rescans; the list over one page (100) shows the next page, with the new
     * book, once scrolled to its end, and a pull from there scrolls the list back instead.
     */
    @Test
    public void longListPagesOnScrollAndPullRescans() throws Exception {
        for (int i = 0; i < 105; i++) {
            // Same size and time would make one document (the quick identity before hashing).
            book(String.format("T%03d", i), "Ann", "Lee").setLastModified(1600000000000L + i * 1000L);
        }
        Scanner.rescan();
        waitFor(() -> !Scanner.isScanning());
        Thread.sleep(100);
        final MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        final RuriFragment f = fragment(a);
        row(f, "T000");
        // The first page stops at 100 of the 105 books.
        assertEquals(100, titles(f).size());
        // T105 exists only on disk until the pull rescans it.
        book("T105", "Ann", "Lee");
        pull(a);
        f.recycler.scrollBy(0, 100000);
        waitFor(() -> titles(f).size() == 106);
        // By name T105 sorts last, so it is at index 105 of the 106 once the second page has
        // loaded.
        assertEquals("T105", titles(f).get(105));
        // After the scroll the list can scroll up, so SwipeRefreshLayout lets a pull scroll back
        // instead of refreshing.
        assertTrue(a.<SwipeRefreshLayout>findViewById(R.id.ahd).canChildScrollUp());
    }

    /**
     * The menu's rescan lists a new book of Download and drops one whose file was deleted (kept
     * inactive); the index then links the new book's languages, and its rebuild links them again
     * once they are lost.
     */
    @Test
    public void rescanAndRebuildIndexFollowTheFiles() throws Exception {
        final MainActivity a = start().get();
        final RuriFragment f = fragment(a);
        final File e = book("Epsilon", "Ann", "Lee");
        // Adds a lang element with two languages, "en, ru", right after the genre.
        Files.write(e.toPath(), new String(Files.readAllBytes(e.toPath()), StandardCharsets.UTF_8)
                .replace("</genre>", "</genre><lang>en, ru</lang>").getBytes(StandardCharsets.UTF_8));
        assertTrue(new File(downloads(), "alpha.fb2").delete());
        // The en menu item rescans; Alpha's file was deleted, so Alpha must leave the list.
        shadowOf(a).clickMenuItem(R.id.en);
        waitFor(() -> !Scanner.isScanning() && titles(f).equals(asList("Beta", "Epsilon")));
        row(f, "Epsilon");
        assertNull(text(f.recycler, "Alpha"));
        // The row for Alpha stays with doc_active 0, while Beta and the new Epsilon are active
        // (1).
        assertEquals("Alpha 0\nBeta 1\nEpsilon 1\n", query("SELECT " + Database.COL_TITLE
                + ", doc_active FROM docs ORDER BY " + Database.COL_TITLE));
        // Each line is title, language, its position in the book's list and the language's active
        // count. For example, ru is second (1), and only Epsilon has languages, so each count is
        // 1.
        final String links = "Epsilon en 0 1\nEpsilon ru 1 1\n";
        assertEquals(links, langLinks());

        // Clears the links and zeroes the counts by hand, so only the e0 rebuild can bring them
        // back.
        Database.getInstance().getDatabase().execSQL("DELETE FROM docs_to_langs");
        Database.getInstance().getDatabase().execSQL("UPDATE langs SET doc_active_count = 0");
        assertEquals("", langLinks());
        shadowOf(a).clickMenuItem(R.id.e0);
        waitFor(() -> !DocsIndex.isRebuilding() && langLinks().equals(links));
    }

    /** Each language link as "title language number active-count", in link order. */
    static String langLinks() {
        // Ordered by doc and language position, so the output is stable across runs.
        return query("SELECT d." + Database.COL_TITLE + ", l.lang_name, g.lang_number, l.doc_active_count"
                + " FROM docs_to_langs g, docs d, langs l WHERE g.doc_id = d.doc_id AND g.lang_id = l.lang_id"
                + " ORDER BY g.doc_id, g.lang_number");
    }

    /** The rows of sql, one line each, their columns joined by spaces. */
    static String query(String sql) {
        final StringBuilder b = new StringBuilder();
        try (Cursor c = Database.getInstance().getDatabase().rawQuery(sql, null)) {
            while (c.moveToNext()) {
                for (int i = 0; i < c.getColumnCount(); i++) {
                    // Every column is read as text, so numbers print as written, e.g. doc_active 1
                    // as "1".
                    b.append(i > 0 ? " " : "").append(c.getString(i));
                }
                b.append('\n');
            }
        }
        return b.toString();
    }

    /**
     * With "group recent" on (stored), a book read in the reader is listed under Recent below its
     * day's label; off, unlabeled.
     */
    @Test
    public void groupRecentLabelsReadBookWithItsDay() throws Exception {
        final MainActivity a = start().get();
        final RuriFragment f = fragment(a);
        final ActivityController<ReadActivity> r = read(a, "Alpha");
        waitFor(() -> r.get().getDocument() != null);
        // The reader is destroyed so that the reading is recorded before Recent is opened.
        r.pause().stop().destroy();
        nav(a, R.id.nav_recent, LangInfo.Mode.RECENT);
        waitFor(() -> titles(f).equals(singletonList("Alpha")));
        row(f, "Alpha");
        assertNull(dateLabel(f));

        shadowOf(a).clickMenuItem(R.id.afw);
        // The getBoolean default is the opposite of what is expected, so a missing key fails the
        // check.
        assertTrue(a.getSharedPreferences("prefs", Context.MODE_PRIVATE).getBoolean("groupRecent", false));
        waitFor(() -> dateLabel(f) != null);
        // Read just now: today, or yesterday if the day turned meanwhile.
        assertTrue(asList(a.getString(R.string.adh), a.getString(R.string.af9))
                .contains(((TextView) find(dateLabel(f), v -> v instanceof TextView)).getText().toString()));
        // The label must sit directly above the book's card in the recycler.
        final int label = f.recycler.indexOfChild(dateLabel(f));
        assertEquals(label + 1, f.recycler.indexOfChild(row(f, "Alpha")));

        shadowOf(a).clickMenuItem(R.id.afw);
        assertFalse(a.getSharedPreferences("prefs", Context.MODE_PRIVATE).getBoolean("groupRecent", true));
        waitFor(() -> dateLabel(f) == null);
        row(f, "Alpha");
    }

    /** The shown date label row of the list; null when none. */
    static View dateLabel(RuriFragment f) {
        for (int i = 0; i < f.recycler.getChildCount(); i++) {
            final View v = f.recycler.getChildAt(i);
            // Only attached children are checked, so a label scrolled out of view counts as none.
            if (f.recycler.getChildViewHolder(v) instanceof DateLabelCard) {
                return v;
            }
        }
        return null;
    }

    /** "Jump to root" from a folder two levels into Storage goes back to the Storage root. */
    @Test
    public void jumpToRootFromStorageFolder() throws Exception {
        final MainActivity a = start().get();
        final RuriFragment f = fragment(a);
        // Creates a subfolder inside the internal docs folder, so Storage shows "docs" and, inside
        // it, "sub".
        assertTrue(new File(LibraryPaths.getInternalDocsDir(), "sub").mkdirs());
        nav(a, R.id.nav_storage, LangInfo.Mode.STORAGE);
        row(f, "docs").performClick();
        waitFor(() -> f.getDocMode() == LangInfo.Mode.DIR && !f.isLoading());
        row(f, "sub").performClick();
        waitFor(() -> f.getDocMode() == LangInfo.Mode.DIR && "sub".equals(f.getCurrentDoc().getName())
                && !f.isLoading());

        // dv jumps from two levels down straight to the Storage root, where the current doc has no
        // parent and "sub" is no longer listed.
        shadowOf(a).clickMenuItem(R.id.dv);
        waitFor(() -> f.getDocMode() == LangInfo.Mode.STORAGE && !f.isLoading());
        assertNull(f.getCurrentDoc().getParent());
        row(f, "docs");
        assertNull(text(f.recycler, "sub"));
    }

    /** a toolbar search lists the matching documents, in Authors the matching entries too; no match says so. */
    @Test
    public void searchListsMatchesOrSaysNothingFound() throws Exception {
        final MainActivity a = start().get();
        final RuriFragment f = fragment(a);
        search(a, "alp");
        waitFor(() -> f.getDocMode() == LangInfo.Mode.SEARCH && titles(f).equals(singletonList("Alpha")));
        nav(a, R.id.nav_authors, LangInfo.Mode.AUTHORS);
        search(a, "cox");
        waitFor(() -> f.getDocMode() == LangInfo.Mode.SEARCH && titles(f).equals(singletonList("Beta")));
        // In Authors the search also lists matching author entries as folders: "cox" finds one,
        // Beta's author.
        assertEquals(1, f.getFolders().size());
        assertEquals("Abe Cox", f.getFolders().get(0).getName());
        search(a, "zzz");
        waitFor(() -> text(f.getView(), a.getString(R.string.aaw)) != null);
    }

    static void search(MainActivity a, String query) {
        // The search dialog's only EditText takes the query, and OK runs it.
        shadowOf(a).clickMenuItem(R.id.library_menu_search);
        ((EditText) find(dialog().getWindow().getDecorView(), v -> v instanceof EditText)).setText(query);
        ok(dialog());
    }

    /** authors marked in their dialog (long tap, or the menu inside one) alone show in favorites-only. */
    @Test
    public void favoriteAuthorsAloneShowInFavoritesOnly() throws Exception {
        final MainActivity a = start().get();
        final RuriFragment f = fragment(a);
        nav(a, R.id.nav_authors, LangInfo.Mode.AUTHORS);
        // Abe Cox is marked from the long-tap dialog, and favorites-only then hides the unmarked
        // Zed Roe.
        row(f, "Abe Cox").performLongClick();
        favorite();
        shadowOf(a).clickMenuItem(R.id.dn);
        waitFor(() -> text(f.recycler, "Zed Roe") == null);
        row(f, "Abe Cox");
        // Back first leaves favorites-only, so Zed Roe is listed again and can be opened.
        a.onBackPressed();
        row(f, "Zed Roe").performClick();
        waitFor(() -> f.getDocMode() == LangInfo.Mode.AUTHOR);
        // Inside the author, dn opens the same dialog, and marking there turns the current entry
        // BADGED.
        shadowOf(a).clickMenuItem(R.id.dn);
        favorite();
        waitFor(() -> f.getCurrentDoc().getKind() == LangInfo.ItemKind.BADGED && !f.isLoading());
        a.onBackPressed();
        waitFor(() -> f.getDocMode() == LangInfo.Mode.AUTHORS && !f.isLoading());
        // With both marked, favorites-only lists both; unmarking Abe Cox then leaves only Zed Roe.
        shadowOf(a).clickMenuItem(R.id.dn);
        row(f, "Zed Roe");
        row(f, "Abe Cox").performLongClick();
        favorite();
        waitFor(() -> text(f.recycler, "Abe Cox") == null);
        row(f, "Zed Roe");
    }

    static void favorite() {
        // Clicks the first shown CheckBox of the dialog, which toggles the mark, so a second call
        // on the same entry removes it.
        find(dialog().getWindow().getDecorView(), v -> v instanceof CheckBox).performClick();
    }

    /** filters switched on in settings and one chosen in the library prompt for unlock while locked; off, the list is back. */
    @Test
    public void chosenFilterPromptsUnlockUntilFiltersOff() throws Exception {
        final MainActivity a = start().get();
        final RuriFragment f = fragment(a);
        shadowOf(a).clickMenuItem(R.id.eu);
        final PrefsActivity settings = Robolectric.buildActivity(PrefsActivity.class,
                shadowOf(a).getNextStartedActivity()).setup().get();
        final Preference on = ((PreferenceFragmentCompat) settings.getSupportFragmentManager()
                .findFragmentById(R.id.prefs_root)).findPreference("filtersEnabled");
        // performClick toggles the filtersEnabled preference on; the second click below turns it
        // off.
        on.performClick();
        shadowOf(a).clickMenuItem(R.id.library_menu_filters);
        // The filter is chosen by DocFilter.READ's ordinal, so the dialog's list order must match
        // the enum.
        dialog().getListView().performItemClick(null, DocFilter.READ.ordinal(), 0);
        ok(dialog());
        waitFor(() -> text(f.getView(), a.getString(R.string.pd)) != null);
        // The u8 action of the pd prompt starts UnlockActivity while Premium is locked.
        text(f.getView(), a.getString(R.string.u8)).performClick();
        assertEquals(UnlockActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(Premium.isLocked());
        on.performClick();
        waitFor(() -> titles(f).equals(asList("Alpha", "Beta")));
        row(f, "Alpha");
    }
}
