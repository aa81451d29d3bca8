/*
 * Drives the notes screens through the UI under Robolectric. Rows are written straight into the
 * notes table of the shared Database, and the library is switched to its Notes list, where a card
 * opens NoteGroupActivity for one book. The tests then sort that group from the toolbar, search
 * through the "search_notes" dialog, and open notes in the group or in the reader. Results arrive
 * asynchronously, so checks wait through waitFor. Every RecyclerView is laid out by hand with
 * layout before its children are read. note and waitFor are public static and layout is
 * package-private, so other tests reuse them.
 */
package org.velnerix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.velnerix.book.Book;
import org.velnerix.book.DocFile;
import org.velnerix.book.LangInfo;
import org.velnerix.library.RuriFragment;
import org.velnerix.library.cards.DocCardHolder;
import org.velnerix.migrate.Database;
import org.velnerix.read.ReadActivity;
import org.velnerix.read.widget.ReadSurface;
import org.velnerix.read.pagemode.PageModeTest;

@RunWith(RobolectricTestRunner.class)
public class NotesTest {

    /**
     * A book (a text of 600 lines) with three notes and a citation: the library's Notes list shows
     * the notes.
     */
    private static MainActivity notesList() throws Exception {
        // The Database singleton holds the rows that the activity built below reads, so they must
        // be written before it starts.
        final Database db = Database.getInstance();
        final long id = db.insertDoc(new Book(Uri.parse("size:7-1"), true, new DocFile(0,
                PageModeTest.textFile("war.txt", 600), 0, false)));
        // Times and pages are chosen so that each order differs. By time the notes run Later,
        // First, Word (300, 200, 100); by page they run First, Word, Later (1, 3, 5).
        note(db, id, "{\"page\":5}", "Later page", 300);
        note(db, id, "{\"page\":1}", "First page", 200);
        note(db, id, "{\"page\":3,\"anchor\":1}", "Word note", 100);
        // This row has a null note_text. Four rows are written but three cards are awaited, so it
        // is not among them.
        note(db, id, "{\"page\":2}", null, 400);

        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NavigationView) main.findViewById(R.id.library_nav)).getMenu().performIdentifierAction(R.id.nav_notes, 0);
        final RuriFragment lib = (RuriFragment) main.getSupportFragmentManager().findFragmentById(R.id.content);
        // The mode switch and the loaded cards are awaited together before the activity is
        // returned.
        waitFor(() -> lib.getListMode() == LangInfo.Mode.NOTES && docCards(main).size() == 3);
        return main;
    }

    private static List<View> docCards(MainActivity main) {
        final List<View> cards = new ArrayList<>();
        // Children whose holder is not a DocCardHolder are skipped. The list has children only
        // after layout has run.
        final RecyclerView rv = layout(main.findViewById(R.id.gz));
        for (int i = 0; i < rv.getChildCount(); i++) {
            if (rv.getChildViewHolder(rv.getChildAt(i)) instanceof DocCardHolder) {
                cards.add(rv.getChildAt(i));
            }
        }
        return cards;
    }

    /** A tap on a card of the Notes list opens the book's note group. */
    private static NoteGroupActivity openGroup() throws Exception {
        final MainActivity main = notesList();
        // The click only records the started intent, so NoteGroupActivity is built from it on the
        // next line.
        docCards(main).get(0).performClick();
        return Robolectric.buildActivity(NoteGroupActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /** A note row of the book docId. */
    public static void note(Database db, long docId, String position, String text, long time) {
        // The position is stored as given, a JSON text with a page and an optional anchor. A null
        // text becomes SQL NULL, and insertOrThrow fails the test on an insert error instead of
        // returning -1.
        final ContentValues v = new ContentValues();
        v.put("doc_id", docId);
        v.put("note_position", position);
        v.put("note_text", text);
        v.put("note_modified_time", time);
        db.getDatabase().insertOrThrow("notes", null, v);
    }

    /** Sorts by time, position, book and type from the menu; the last order is kept after a restart; a tap opens the note. */
    @Test
    public void groupListsNotesInEachSortAndOpensNote() throws Exception {
        NoteGroupActivity group = openGroup();
        // With no sort chosen, the rows come newest first by modified time: 300, 200, 100.
        assertEquals(List.of("Later page", "First page", "Word note"), rows(group));
        menu(group, R.id.f_);
        // After f_, the rows follow the page in note_position: 1, 3, 5.
        assertEquals(List.of("First page", "Word note", "Later page"), rows(group));
        menu(group, R.id.ez);
        // All notes belong to one book, so ez leaves the order from f_ unchanged.
        assertEquals(List.of("First page", "Word note", "Later page"), rows(group));
        menu(group, R.id.fc);
        // After fc, the note with an anchor comes first, then the two page notes newest first (300
        // before 200).
        assertEquals(List.of("Word note", "Later page", "First page"), rows(group));

        // Building a new activity from the same intent acts as a restart. The fc order and its
        // checked menu item come back, so the choice outlives the activity.
        group = Robolectric.buildActivity(NoteGroupActivity.class, group.getIntent()).setup().get();
        assertEquals(List.of("Word note", "Later page", "First page"), rows(group));
        assertTrue(toolbarMenu(group).findItem(R.id.fc).isChecked());

        // Row 1 in the fc order is "Later page", so that is the note that must open.
        layout(group.findViewById(R.id.base_list_recycler)).getChildAt(1).performClick();
        assertEquals("Later page", noteText(group));
    }

    /**
     * Searching the group ignores case and keeps the query in the history; the results show the
     * notes under their book's title. A note opened from the list is laid out right to left in a
     * right-to-left language.
     */
    @Test
    public void searchFindsNotesAndNoteOpensRightToLeft() throws Exception {
        final Locale locale = Locale.getDefault();
        // Hebrew is a right-to-left language. The default locale is restored in finally so later
        // tests keep their own.
        Locale.setDefault(new Locale("he"));
        try {
            final NoteGroupActivity group = openGroup();
            menu(group, R.id.er);
            final DialogFragment search = (DialogFragment) group.getSupportFragmentManager()
                    .findFragmentByTag("search_notes");
            final View dialog = search.requireView();
            // Upper-case "PAGE" matches "Later page" and "First page" but not "Word note", so the
            // match ignores case. The hits come in time order, 300 before 200.
            search(dialog, "PAGE");
            assertEquals(List.of("Later page", "First page"), texts(dialog, R.id.a4c));
            // Each hit's ky view shows its book title, here "war", taken from the file war.txt.
            assertEquals(List.of("war", "war"), texts(dialog, R.id.ky));

            final EditText query = dialog.findViewById(R.id.search_query);
            // Editing the query without submitting hides the result list afy and shows the history
            // list afz, which holds the earlier query "PAGE".
            query.setText("pa");
            assertFalse(dialog.findViewById(R.id.afy).isShown());
            assertEquals(List.of("PAGE"), rows(dialog.findViewById(R.id.afz)));
            // Tapping the history entry runs that query again and brings back the same two hits.
            layout(dialog.findViewById(R.id.afz).findViewById(R.id.base_list_recycler)).getChildAt(0).performClick();
            assertEquals(List.of("Later page", "First page"), texts(dialog, R.id.a4c));

            search.dismiss();
            // Idling lets the dismissal finish before the group list is tapped.
            ShadowLooper.idleMainLooper();
            // The group is back in time order, so row 1 is "First page".
            layout(group.findViewById(R.id.base_list_recycler)).getChildAt(1).performClick();
            // The text starts with U+200F, the right-to-left mark, and the ha view is laid out
            // right to left.
            assertEquals("\u200FFirst page", noteText(group));
            assertEquals(View.LAYOUT_DIRECTION_RTL, group.findViewById(R.id.ha).getLayoutDirection());
        } finally {
            Locale.setDefault(locale);
        }
    }

    /**
     * The library's Notes list searches the notes of every book. A found note's card opens its
     * book in the reader at the note's page, or shows that place first and opens it from there;
     * its menu opens the book's info screen.
     */
    @Test
    public void librarySearchesAllNotesAndCardOpensBookAtNote() throws Exception {
        final MainActivity main = notesList();
        final Database db = Database.getInstance();
        // A second book with a newer note (time 500) shows that the search spans every book and
        // orders hits across books by time.
        note(db, db.insertDoc(new Book(Uri.parse("size:8-1"), true, new DocFile(0,
                new File(main.getFilesDir(), "peace.txt"), 0, false))), "{\"page\":0}", "Peace page", 500);
        // The er menu item opens the same "search_notes" dialog in the library; idling runs the
        // fragment transaction so the tag can be found.
        shadowOf(main).clickMenuItem(R.id.er);
        ShadowLooper.idleMainLooper();
        final View dialog = ((DialogFragment) main.getSupportFragmentManager()
                .findFragmentByTag("search_notes")).requireView();
        search(dialog, "page");
        assertEquals(List.of("Peace page", "Later page", "First page"), texts(dialog, R.id.a4c));

        // Card 2 holds "First page", whose stored position is page 1.
        final View card = cards(dialog).getChildAt(2);
        card.findViewById(R.id.kl).performClick();
        // The kl click starts the reader; it is built from the recorded intent and drawn one frame
        // to read which page it shows.
        final ReadActivity reader = Robolectric.buildActivity(ReadActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        final GL10 gl = PageModeTest.nullGl();
        final ReadSurface surface = PageModeTest.openSurface(reader, gl);
        // firstPage is zero-based, so 1 here is the note's stored page 1.
        assertEquals(1, PageModeTest.frames(reader, surface, gl, 1).firstPage);

        card.findViewById(R.id.a47).performClick();
        final AlertDialog place = (AlertDialog) ShadowDialog.getLatestDialog();
        // The a47 click shows a dialog first. Its message counts pages from one, so stored page 1
        // reads "Page 2,".
        assertTrue(((TextView) place.findViewById(android.R.id.message)).getText().toString().startsWith("Page 2,"));
        place.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Confirming starts the reader with the same book URI as the direct open above.
        assertEquals(reader.getIntent().getData(), shadowOf(main).getNextStartedActivity().getData());

        card.findViewById(R.id.ku).performClick();
        final PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The listener is called directly with the first item, which must start AboutDocActivity.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));
        assertEquals(AboutDocActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * setText alone does not search. The search runs only once IME_ACTION_SEARCH is fired on the
     * field.
     */
    private static void search(View dialog, String text) {
        final EditText query = dialog.findViewById(R.id.search_query);
        query.setText(text);
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    private static RecyclerView cards(View dialog) {
        // Result cards live in the afy list, while afz holds the history.
        return layout(dialog.findViewById(R.id.afy).findViewById(R.id.base_list_recycler));
    }

    /** The texts of the view id in each result card. */
    private static List<String> texts(View dialog, int id) {
        // Every card must contain a TextView with that id, or the lookup or the cast throws.
        final RecyclerView rv = cards(dialog);
        final List<String> texts = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            texts.add(((TextView) rv.getChildAt(i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    /** The text of the opened note, once it has arrived. */
    private static String noteText(Activity a) throws InterruptedException {
        // The hd view appears only once the note has loaded, so its presence and visibility are
        // polled rather than read at once.
        waitFor(() -> a.findViewById(R.id.hd) != null && a.findViewById(R.id.hd).isShown());
        return ((TextView) a.findViewById(R.id.hd)).getText().toString();
    }

    private static android.view.Menu toolbarMenu(Activity a) {
        // Work posted to the main looper is run first, so the toolbar menu is read only after it
        // has been filled.
        ShadowLooper.idleMainLooper();
        return ((Toolbar) a.findViewById(R.id.note_group_toolbar)).getMenu();
    }

    private static void menu(Activity a, int id) {
        toolbarMenu(a).performIdentifierAction(id, 0);
        // Idling after the action lets the re-sort or dialog it posts take effect before the
        // caller reads the rows.
        ShadowLooper.idleMainLooper();
    }

    private static List<String> rows(Activity a) {
        return rows(a.findViewById(R.id.note_group_content));
    }

    private static List<String> rows(View container) {
        final RecyclerView rv = layout(container.findViewById(R.id.base_list_recycler));
        final List<String> texts = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            // Each row must itself be a TextView, so this reads only plain-text lists such as the
            // group and the search history.
            texts.add(((TextView) rv.getChildAt(i)).getText().toString());
        }
        return texts;
    }

    static RecyclerView layout(RecyclerView rv) {
        // Robolectric does not lay out a RecyclerView on its own, and without layout it has no
        // children. An exact 480 by 4000 pixel size is tall enough here for every row to be bound
        // at once.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 4000);
        return rv;
    }

    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // This runs at most 250 rounds of a 20 ms sleep, about 5 seconds, idling the main looper
        // each round so results posted by background work are delivered. The final assert fails
        // the test if the condition never held.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }
}
