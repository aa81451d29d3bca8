/*
 * Drives the reader's page modes end to end on Robolectric. Each test opens a generated text file
 * or a hand-written PDF in ReadActivity, then runs the surface's GL renderer by hand with a GL
 * that draws nothing, because no render thread runs here. openSurface must be called first: it
 * waits for the document, then gives the surface its GL surface and a 480x800 size. After that,
 * frames and settle keep drawing until the sticky PositionChangedEvent or the mode's state reaches
 * the wanted point, with taps, drags, wheel events or settings clicks in between.
 */
package org.velnerix.read.pagemode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.velnerix.NotesTest;
import org.velnerix.R;
import org.velnerix.UnlockTest;
import org.velnerix.book.Book;
import org.velnerix.book.DocFile;
import org.velnerix.migrate.Database;
import org.velnerix.read.Document;
import org.velnerix.read.PageView;
import org.velnerix.read.ReadActivity;
import org.velnerix.pref.PrefsActivity;
import org.velnerix.pref.SettingsTest;
import org.velnerix.read.widget.ReadSurface;

import cyrenor.android.utils.widget.ZenActionMenuView;

/**
 * Runs on the JVM under Robolectric, where the main looper is driven by hand with idle and
 * idleFor. Background work such as opening or decoding needs real Thread.sleep pauses between
 * those calls.
 */
@RunWith(RobolectricTestRunner.class)
public class PageModeTest {

    /**
     * Key of the page-mode settings screen, passed to SettingsTest.page by the tests that change
     * its switches.
     */
    private static final String PAGE_MODE = "READERA_PREF_SCREEN_PAGE_MODE";

    /**
     * Runs both before and after each test, so prefs switched on by settings clicks in one test
     * never reach the next.
     */
    @Before
    @After
    public void forgetPrefs() throws Exception {
        UnlockTest.forgetPrefs();
    }

    /** A GL that draws nowhere: GLSurfaceView's render thread does not run here, so the test calls the renderer. */
    public static GL10 nullGl() {
        // Each call on the proxy returns the zero value of its primitive return type, or null for
        // object and void returns. A length-1 array of that type is created and its only slot
        // read, so glGetError gives int 0 and boolean queries give false. The proxy implements
        // GL11 as well as GL10, so code that casts the GL to GL11 gets no ClassCastException.
        return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[]{GL10.class, GL11.class},
                (proxy, method, args) -> method.getReturnType().isPrimitive() && method.getReturnType() != void.class
                        ? Array.get(Array.newInstance(method.getReturnType(), 1), 0) : null);
    }

    /** The surface of an opened document, laid out and with its GL surface created. */
    public static ReadSurface openSurface(ReadActivity activity, GL10 gl) throws Exception {
        // The document opens off the main thread, so this polls up to 250 times, 20 ms apart
        // (about 5 s of real time). Each round idles the main looper so the posts that publish the
        // document can run.
        for (int i = 0; i < 250 && activity.getDocument() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(activity.getDocument());
        // The surface is taken as the first child of the read_pages container.
        final ReadSurface surface = (ReadSurface) ((ViewGroup) activity.findViewById(R.id.read_pages)).getChildAt(0);
        // No EGL is set up under Robolectric, so the renderer callbacks are called directly,
        // creation before sizing, as a real GLSurfaceView would call them.
        surface.onSurfaceCreated(gl, null);
        return size(surface, gl, 480, 800);
    }

    /** The surface laid out and its GL surface sized w x h. */
    private static ReadSurface size(ReadSurface surface, GL10 gl, int w, int h) {
        // Measure and layout set the view's own width and height, which the shown-rect and
        // tap-zone maths use. onSurfaceChanged then sets the GL size to the same w x h, so view
        // and GL sizes agree.
        surface.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        surface.layout(0, 0, w, h);
        surface.onSurfaceChanged(gl, w, h);
        return surface;
    }

    /**
     * Draws frames until the sticky position event names the given page as its first page and that
     * page's main image is decoded, for at most 250 rounds. The last event is returned even if the
     * condition was never met, and it may be null or name another page, so callers assert on the
     * result.
     */
    public static PositionChangedEvent frames(ReadActivity activity, ReadSurface surface, GL10 gl, int page) throws Exception {
        PositionChangedEvent e = null;
        for (int i = 0; i < 250; i++) {
            surface.onDrawFrame(gl);
            e = activity.getBus().getStickyEvent(PositionChangedEvent.class);
            final Document doc = activity.getDocument();
            // The && order means doc.views is only read once an event exists for that page.
            // Decoding runs in the background, which is why the loop needs both the real sleep and
            // 50 ms of looper time per round.
            if (e != null && e.firstPage == page && doc.views[page].main.isDecoded()) {
                break;
            }
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        return e;
    }

    /** A text file of n lines "Line i of the book". */
    public static File textFile(String name, int n) throws Exception {
        final File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileWriter w = new FileWriter(file)) {
            for (int i = 1; i <= n; i++) {
                w.write("Line " + i + " of the book\n");
            }
        }
        return file;
    }

    /** Where the pages shown last frame lie on the surface, in page order. */
    @SuppressWarnings("unchecked")
    private static List<RectF> shown(ReadSurface surface) throws Exception {
        // shownRects is private to PagesModeSpread and is read by reflection. Field.get fails if
        // the current mode is not a PagesModeSpread or one of its subclasses.
        final Field f = PagesModeSpread.class.getDeclaredField("shownRects");
        f.setAccessible(true);
        return (List<RectF>) f.get(surface.getMode());
    }

    /** The surface point at page fraction fx, fy of the first page shown. */
    public static float[] at(ReadSurface surface, float fx, float fy) throws Exception {
        // Maps a fraction of the first shown page to surface pixels. For a page rect of left 20,
        // top 40, width 440 and height 720, fx 0.08 and fy 0.06 give (55.2, 83.2). Fractions from
        // 0 to 1 stay inside that page.
        final RectF r = shown(surface).get(0);
        return new float[]{r.left + fx * r.width(), r.top + fy * r.height()};
    }

    public static void tap(ReadSurface surface, float[] p) {
        // Both events share down time t and the up comes 50 ms later, so gesture detection sees
        // them as one short tap rather than a long press.
        final long t = SystemClock.uptimeMillis();
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p[0], p[1], 0));
    }

    /**
     * A long press on the first word selects it once the page's words are there; dragging down
     * six lines extends the selection word by word to there.
     */
    @Test
    public void longPressSelectsWordAndDragExtendsIt() throws Exception {
        // One hundred lines of text, so page 1 starts with the word "Line" near its top left.
        final Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReadActivity.class)
                .setData(Uri.fromFile(textFile("select.txt", 100)));
        final ReadActivity activity = Robolectric.buildActivity(ReadActivity.class, intent).setup().get();
        final GL10 gl = nullGl();
        final ReadSurface surface = openSurface(activity, gl);
        frames(activity, surface, gl, 0);
        final PageView page = activity.getDocument().views[0];
        // The point 8% across and 6% down page 1 is expected to fall on the first word of the
        // first line.
        final float[] p = at(surface, 0.08f, 0.06f);
        final long t = SystemClock.uptimeMillis();
        // Only a down is sent here, with no up, so the gesture stays open for the long press.
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
        // Advancing the looper clock lets callbacks posted by the down run. Selection rects come
        // from background work, so the loop then waits in real time, for up to 2.5 s, until the
        // page has them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        for (int i = 0; i < 250 && page.getSelectionRects() == null; i++) {
            Thread.sleep(10);
        }
        // A further second of looper time lets the long press fire and select the word under the
        // finger.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        final PagesModeBase mode = surface.getMode();
        assertEquals(PagesModeBase.PagingState.SELECTION_WORDS, mode.state);
        // A single range whose xPath reads "Line" shows that exactly the first word is selected.
        assertEquals("Line", mode.selection.ranges.get(page).get(0).xPath);
        assertEquals(1, mode.selection.ranges.get(page).size());

        final float[] q = at(surface, 0.2f, 0.2f);
        // The move and the up reuse down time t so they continue the same gesture. Moving to 20%
        // down the page covers about six lines, and the selection grows word by word to there.
        surface.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, q[0], q[1], 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, q[0], q[1], 0));
        // Lifting the finger returns the mode to IDLE, but the extended selection stays, with more
        // than 25 word ranges on the page.
        assertEquals(PagesModeBase.PagingState.IDLE, mode.state);
        assertTrue(mode.selection.ranges.get(page).size() > 25);
    }

    /** A library book's note on page 1 puts an icon at the page's top right; a tap on it shows the note. */
    @Test
    public void tapOnNoteIconShowsNote() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final File file = textFile("noted.txt", 100);
        final Database db = Database.getInstance();
        // Only a book stored in the database can carry notes, so the file is inserted first and
        // its row id is used for the note.
        final long id = db.insertDoc(new Book(Uri.fromFile(file), true, new DocFile(0, file, 0, false)));
        // The note is tied to page 0 through its JSON position.
        NotesTest.note(db, id, "{\"page\":0}", "Remember this", 1);
        // ReadActivity.start only records an intent in the Robolectric application. The activity
        // is built from that intent so it opens the stored book with its notes.
        ReadActivity.start(app, db.findDocById(id, false), 0);
        final ReadActivity activity = Robolectric.buildActivity(ReadActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        final GL10 gl = nullGl();
        final ReadSurface surface = openSurface(activity, gl);
        frames(activity, surface, gl, 0);
        assertTrue(activity.getDocument().views[0].hasNoteIcon());

        // The point 97% across and 3% down the first page is where the note icon is expected to be
        // drawn.
        tap(surface, at(surface, 0.97f, 0.03f));
        final Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog's standard message view holds the note text.
        assertEquals("Remember this", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    /**
     * A 300-line text opens on its first page; the frame renders it and posts the position. A tap
     * on the right edge turns to page 2, which is rendered and posted in turn.
     */
    @Test
    public void tapOnRightEdgeTurnsToNextPage() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        // Three hundred lines are written here, so the document has more than two pages and a
        // forward turn has somewhere to go.
        final File file = new File(context.getCacheDir(), "pages.txt");
        try (FileWriter w = new FileWriter(file)) {
            for (int i = 1; i <= 300; i++) {
                w.write("Line " + i + " of the book\n");
            }
        }
        final Intent intent = new Intent(context, ReadActivity.class).setData(Uri.fromFile(file));
        final ReadActivity activity = Robolectric.buildActivity(ReadActivity.class, intent).setup().get();
        final GL10 gl = nullGl();
        final ReadSurface surface = openSurface(activity, gl);
        assertTrue(activity.getDocument().count > 2);

        PositionChangedEvent e = frames(activity, surface, gl, 0);
        assertEquals(0, e.firstPage);
        assertTrue(activity.getDocument().views[0].main.isDecoded());

        final long t = SystemClock.uptimeMillis();
        // x 470 on the 480-wide surface lies on the right edge, at mid height.
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 470, 400, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 470, 400, 0));

        // One page per screen in portrait, so after the turn both the first and last page shown
        // are index 1. The event's count must match the document's.
        e = frames(activity, surface, gl, 1);
        assertEquals(1, e.firstPage);
        assertEquals(1, e.lastPage);
        assertEquals(activity.getDocument().count, e.count);
        assertTrue(activity.getDocument().views[1].main.isDecoded());
    }

    /**
     * A tap on the top middle zone shows the reader's panel, whose action menu flags the book and,
     * with no hits or bookmarks of its own (another book's bookmark aside), does not open the open
     * book again; a tap in the centre opens the settings.
     */
    @Test
    public void tapZonesShowPanelAndOpenSettings() throws Exception {
        final ReadActivity[] a = new ReadActivity[1];
        final ReadSurface surface = read(a, textFile("zones.txt", 100), nullGl());
        final ReadActivity activity = a[0];
        // (240, 100) is the top middle of the 480x800 surface. Idling the looper lets the panel's
        // show run before its visibility is checked.
        tap(surface, new float[]{240, 100});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.read_panel).getVisibility());
        final ZenActionMenuView menu = activity.findViewById(R.id.read_actions);
        // Clicking the du action pins the book, and its menu title then becomes the string da.
        menu.findViewById(R.id.du).performClick();
        assertTrue(activity.getBook().isPinned());
        assertEquals(activity.getString(R.string.da), menu.getMenu().findItem(R.id.du).getTitle().toString());
        // This adds a bookmark that belongs to the next row id, not to this book. The d4 action
        // below must then still start no activity, so a bookmark on another book does not count.
        Database.getInstance().getDatabase().execSQL("INSERT INTO bookmarks (doc_id, bookmark_position) VALUES (?, '1')",
                new Object[]{activity.getBook().getId() + 1});
        menu.getMenu().performIdentifierAction(R.id.d4, 0);
        assertNull(shadowOf(activity).peekNextStartedActivity());
        // (240, 400) is the centre of the surface. A tap there starts PrefsActivity.
        tap(surface, new float[]{240, 400});
        assertEquals(PrefsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Builds a two-pointer event with both fingers at y 400, placed evenly around x 240 and span
     * pixels apart. A span of 200 puts them at x 140 and 340. The down time t ties all the events
     * to one gesture, while each event time is the current clock.
     */
    private static MotionEvent pinch(long t, int action, float span) {
        final MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        final MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 240 + (i == 0 ? -span : span) / 2;
            coords[i].y = 400;
        }
        return MotionEvent.obtain(t, SystemClock.uptimeMillis(), action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** On a PDF, spreading two fingers zooms up to 8x at most, and pinching them back in down to 1x at least. */
    @Test
    public void pinchZoomsBetween1xAnd8x() throws Exception {
        // Two page objects with 600x800 MediaBoxes are written as plain text. The test relies on
        // the reader opening this file as a two-page PDF.
        final File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "zoom.pdf");
        try (FileWriter w = new FileWriter(file)) {
            w.write("%PDF-1.4\n1 0 obj << /Type /Page /MediaBox [0 0 600 800] >> endobj\n"
                    + "2 0 obj << /Type /Page /MediaBox [0 0 600 800] >> endobj\n");
        }
        final Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReadActivity.class).setData(Uri.fromFile(file));
        final ReadActivity activity = Robolectric.buildActivity(ReadActivity.class, intent).setup().get();
        final GL10 gl = nullGl();
        final ReadSurface surface = openSurface(activity, gl);
        frames(activity, surface, gl, 0);
        final PagesModeBase mode = surface.getMode();
        // The first gesture spreads the fingers from 200 to 6400 pixels, a factor of 32, and must
        // clamp at 8x. The second pinches from 6400 back to 200 and must clamp at 1x, even though
        // it starts from 8x.
        final float[][] gestures = {{200, 400, 800, 1600, 3200, 6400}, {6400, 3200, 1600, 800, 400, 200}};
        final float[] expected = {8, 1};
        for (int g = 0; g < 2; g++) {
            final long t = SystemClock.uptimeMillis();
            final float[] spans = gestures[g];
            // The first finger goes down at the left pointer's place for spans[0], 240 - 100 =
            // 140, to match pointer 0 of the pinch events that follow.
            surface.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 240 - spans[0] / 2, 400, 0));
            // Pointer index 1 is packed into the action bits, so this is the second finger going
            // down.
            surface.dispatchTouchEvent(pinch(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), spans[0]));
            for (float span : spans) {
                // The moves are spaced 20 ms apart on the clock that stamps the events, so the
                // scale detector sees a gesture that unfolds over time.
                SystemClock.sleep(20);
                surface.dispatchTouchEvent(pinch(t, MotionEvent.ACTION_MOVE, span));
            }
            surface.dispatchTouchEvent(pinch(t, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), spans[5]));
            surface.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 240 - spans[5] / 2, 400, 0));
            // Both the live zoom and savedZoom must hold the clamped value, so the zoom is kept
            // after the fingers lift.
            assertEquals(expected[g], mode.zoom, 0.001f);
            assertEquals(expected[g], mode.savedZoom, 0.001f);
        }
    }

    /**
     * The jump bar follows a page turn; seeking it to page 3 turns there and shows 3 in the page
     * indicator, and a tap on the first thumbnail of the page grid turns back to page 1.
     */
    @Test
    public void jumpbarAndPageGridSeek() throws Exception {
        final ReadActivity[] a = new ReadActivity[1];
        final GL10 gl = nullGl();
        final ReadSurface surface = read(a, textFile("seek.txt", 300), gl);
        final ReadActivity activity = a[0];
        // This tap turns to page index 1. The jump bar's progress is zero-based, so it reads 1.
        tap(surface, new float[]{470, 400});
        frames(activity, surface, gl, 1);
        final SeekBar bar = activity.findViewById(R.id.read_jumpbar);
        assertEquals(1, bar.getProgress());
        // The listener is called directly with fromUser true, as a user drag would call it, to
        // seek to index 2. The a_j indicator shows it one-based, as "3".
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2, true);
        assertEquals(2, frames(activity, surface, gl, 2).firstPage);
        assertEquals("3", ((TextView) activity.findViewById(R.id.a_j)).getText().toString());

        activity.onMenuAction(R.id.read_minipages);
        // The page grid is the first child of the dialog's custom area. Robolectric does not lay
        // out the dialog, so the grid is measured and laid out here so its thumbnail children
        // exist before one is clicked.
        final ViewGroup grid = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 480, 800);
        grid.getChildAt(0).performClick();
        assertEquals(0, frames(activity, surface, gl, 0).firstPage);
    }

    /** A text open in the reader, laid out and drawn on its first page. */
    private static ReadSurface read(ReadActivity[] activity, File file, GL10 gl) throws Exception {
        // Java returns one value, so the activity goes back through the one-slot array while the
        // surface is the return value.
        activity[0] = Robolectric.buildActivity(ReadActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ReadActivity.class).setData(Uri.fromFile(file))).setup().get();
        final ReadSurface surface = openSurface(activity[0], gl);
        frames(activity[0], surface, gl, 0);
        return surface;
    }

    /** Draws until the page mode is idle and its scroller has stopped. */
    private static void settle(ReadSurface surface, GL10 gl) throws Exception {
        // Stops after 100 rounds at most. When the state is not IDLE, the && skips
        // computeScrollOffset, and that call also advances the scroller whenever it is made.
        for (int i = 0; i < 100 && (surface.getMode().state != PagesModeBase.PagingState.IDLE
                || surface.getMode().scroller.computeScrollOffset()); i++) {
            surface.onDrawFrame(gl);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // One last draw applies the settled scroll, so the position event and the shown rects
        // match where the page came to rest.
        surface.onDrawFrame(gl);
    }

    /**
     * Page turns settle on whole pages: a mouse-wheel notch after a jump to page 4 stays there, and
     * a second edge tap while the first turn still runs ends on a page, not between two.
     */
    @Test
    public void wheelAndTapMidTurnSettleOnWholePages() throws Exception {
        final ReadActivity[] a = new ReadActivity[1];
        final GL10 gl = nullGl();
        final ReadSurface surface = read(a, textFile("settle.txt", 300), gl);
        // jumpToPage takes a zero-based index, so 3 is the fourth page.
        a[0].jumpToPage(3);
        assertEquals(3, frames(a[0], surface, gl, 3).firstPage);
        final MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties()};
        // A mouse pointer with a vertical scroll of -1 is a single wheel notch from a mouse
        // source. The test expects it to leave the reader on page index 3, not between pages.
        props[0].toolType = MotionEvent.TOOL_TYPE_MOUSE;
        final MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords()};
        coords[0].x = 240;
        coords[0].y = 400;
        coords[0].setAxisValue(MotionEvent.AXIS_VSCROLL, -1f);
        final long t = SystemClock.uptimeMillis();
        surface.dispatchGenericMotionEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_SCROLL, 1, props, coords,
                0, 0, 1, 1, 0, 0, InputDevice.SOURCE_MOUSE, 0));
        settle(surface, gl);
        assertEquals(3, a[0].getBus().getStickyEvent(PositionChangedEvent.class).firstPage);

        // The second tap comes after only one frame and 100 ms of looper time, while the first
        // turn is still animating.
        tap(surface, new float[]{470, 400});
        surface.onDrawFrame(gl);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        surface.onDrawFrame(gl);
        tap(surface, new float[]{470, 400});
        settle(surface, gl);
        // A whole-page rest means scrollX is a multiple of the surface width. With width 480, 2400
        // would pass and 2640 would fail.
        assertEquals(0, surface.getMode().getScrollX() % surface.getWidth());
    }

    /** A tall page is fitted to the surface it is drawn on (480x800 here), not to the display. */
    @Test
    public void tallPageFitsSurfaceHeight() throws Exception {
        final File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "tall.pdf");
        try (FileWriter w = new FileWriter(file)) {
            // A 400x800 page on the 480x800 surface fits by height at scale 1, leaving it 400
            // pixels wide.
            w.write("%PDF-1.4\n1 0 obj << /Type /Page /MediaBox [0 0 400 800] >> endobj\n");
        }
        final ReadActivity[] a = new ReadActivity[1];
        final ReadSurface surface = read(a, file, nullGl());
        // The distance from the page's top edge to its bottom edge must equal the surface height,
        // 800, within one pixel.
        assertEquals(800, at(surface, 0, 1)[1] - at(surface, 0, 0)[1], 1f);
    }

    /**
     * A right-to-left book's page sits where a left-to-right one does, and its edge taps are
     * mirrored: one on the left edge turns forward, one on the right edge back.
     */
    @Test
    public void rightToLeftPageIsPlacedLikeLeftToRightAndTurnsMirrored() throws Exception {
        final float[] tops = new float[2];
        for (int rtl = 0; rtl < 2; rtl++) {
            // A separate file per run gives each a new database row and its own settings.
            final File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "page" + rtl + ".pdf");
            try (FileWriter w = new FileWriter(file)) {
                w.write("%PDF-1.4\n");
                for (int i = 1; i <= 3; i++) {
                    w.write(i + " 0 obj << /Type /Page /MediaBox [0 0 600 800] >> endobj\n");
                }
            }
            final Database db = Database.getInstance();
            final long id = db.insertDoc(new Book(Uri.fromFile(file), true, new DocFile(0, file, 0, false)));
            if (rtl == 1) {
                final ContentValues v = new ContentValues();
                // For the right-to-left run, the book's stored settings JSON gets two keys built
                // by e.a.a.a.a, both set to 2. The mode check below expects these settings to make
                // the reader use PagesModeSpreadRtl.
                v.put(Database.COL_SETTINGS, new JSONObject().put(e.a.a.a.a(5273278578186988968L), 2)
                        .put(e.a.a.a.a(5273278518057446824L), 2).toString());
                db.updateDocValues(id, v, "test");
            }
            // ReadActivity.open only records an intent, and the activity is built from it so it
            // opens the stored row together with its settings.
            ReadActivity.open(RuntimeEnvironment.getApplication(), id);
            final ReadActivity activity = Robolectric.buildActivity(ReadActivity.class,
                    shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
            final GL10 gl = nullGl();
            final ReadSurface surface = openSurface(activity, gl);
            frames(activity, surface, gl, 0);
            assertEquals(rtl == 1, surface.getMode() instanceof PagesModeSpreadRtl);
            // The top of page 1 is kept for each run, to check at the end that both page modes
            // place it at the same height.
            tops[rtl] = at(surface, 0, 0)[1];
            if (rtl == 1) {
                // In the mirrored mode the left edge (x 10) turns forward to index 1. Settling
                // before the next tap makes it start from a resting page, and the right edge (x
                // 470) then turns back to 0.
                tap(surface, new float[]{10, 400});
                assertEquals(1, frames(activity, surface, gl, 1).firstPage);
                settle(surface, gl);
                tap(surface, new float[]{470, 400});
                assertEquals(0, frames(activity, surface, gl, 0).firstPage);
            }
        }
        assertEquals(tops[0], tops[1], 1f);
    }

    /** A one-finger drag from x0, y0 to x1, y1 in five moves ms apart; a short ms makes it a fling. */
    private static void drag(ReadSurface surface, float x0, float y0, float x1, float y1, int ms) {
        // The five moves are evenly spaced. From y 700 to y 100 they pass 580, 460, 340, 220 and
        // 100, stamped ms apart, so ms 10 makes a 50 ms fling and ms 100 a slower 500 ms drag.
        final long t = SystemClock.uptimeMillis();
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 5; i++) {
            surface.dispatchTouchEvent(MotionEvent.obtain(t, t + i * ms, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 5, y0 + (y1 - y0) * i / 5, 0));
        }
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t + 5 * ms, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    /**
     * Night mode and page mode 3 chosen in the settings reach the reader: its colours are night
     * and its pages scroll down as a list, where a fling reaches the last page and stops at the
     * end, and a further drag stays there.
     */
    @Test
    public void nightAndListModeFromSettings() throws Exception {
        // Both clicks change stored prefs before the reader is built, and the reader reads them
        // when it opens. The assertions tie a7j to night colours and a6j to PagesModeList.
        SettingsTest.page("READERA_PREF_SCREEN_GENERAL").findViewById(R.id.a7j).performClick();
        SettingsTest.page("READERA_PREF_SCREEN_PAGE_MODE").findViewById(R.id.a6j).performClick();
        final ReadActivity[] a = new ReadActivity[1];
        final GL10 gl = nullGl();
        final ReadSurface surface = read(a, textFile("list.txt", 300), gl);
        assertTrue(surface.getColorMode().night);
        final PagesModeSpread mode = surface.getMode();
        assertTrue(mode instanceof PagesModeList);
        // The first pass is a fast fling that must run to the end of the list. The second, slower
        // drag starts already at the end and must stay there, with scrollY held at scrollMaxY.
        for (int ms : new int[]{10, 100}) {
            drag(surface, 240, 700, 240, 100, ms);
            settle(surface, gl);
            assertTrue(mode.scrollMaxY > 800);
            assertEquals(mode.scrollMaxY, mode.getScrollY());
            assertEquals(0, mode.getScrollX());
            assertEquals(a[0].getDocument().count - 1, a[0].getBus().getStickyEvent(PositionChangedEvent.class).lastPage);
            // The last page shown must end at the surface bottom, 800, within 8 pixels, so the
            // list stops exactly at its end.
            assertEquals(800, shown(surface).get(shown(surface).size() - 1).bottom, 8);
        }
    }

    /**
     * A drag up the left edge of a list scrolls it; with the brightness gesture turned on in the
     * settings, the same drag brightens the window and a drag down dims it, and neither scrolls.
     */
    @Test
    public void leftEdgeSwipeSetsBrightnessNotScroll() throws Exception {
        SettingsTest.page(PAGE_MODE).findViewById(R.id.a6j).performClick();
        final ReadActivity[] a = new ReadActivity[1];
        final GL10 gl = nullGl();
        final ReadSurface surface = read(a, textFile("bright.txt", 300), gl);
        final PagesModeSpread mode = surface.getMode();
        // The window's layout params are read through the view root, because that is where a
        // brightness change would be written.
        final WindowManager.LayoutParams window = a[0].getWindow().getDecorView().getViewRootImpl().mWindowAttributes;
        // With the gesture still off, a slow drag up the left edge (x 10) only scrolls. Brightness
        // stays at BRIGHTNESS_OVERRIDE_NONE and the list moves by at least 300 pixels.
        drag(surface, 10, 600, 10, 200, 100);
        settle(surface, gl);
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, window.screenBrightness, 0f);
        final int y = mode.getScrollY();
        assertTrue(y >= 300);
        // Prefs are wiped before each test, so this one click turns the gesture on, and the open
        // reader follows it without being reopened.
        SettingsTest.page(PAGE_MODE).findViewById(R.id.prefs_brightness_gesture).performClick();
        drag(surface, 10, 600, 10, 200, 100);
        settle(surface, gl);
        final float up = window.screenBrightness;
        // The same drag now has to raise brightness above 128/255 while scrollY stays at y. The
        // drag down afterwards must lower it below that value, again without scrolling.
        assertTrue(up > 128 / 255f);
        assertEquals(y, mode.getScrollY());
        drag(surface, 10, 200, 10, 600, 100);
        settle(surface, gl);
        assertTrue(window.screenBrightness < up);
        assertEquals(y, mode.getScrollY());
    }

    /**
     * In the look-up mode turned on in the settings, a long press on a word looks it up instead of
     * selecting it; with the refresh on touch turned on too, an edge tap only refreshes the screen.
     */
    @Test
    public void lookupModeAndRefreshOnTouchFromSettings() throws Exception {
        SettingsTest.page("READERA_PREF_SCREEN_GENERAL").findViewById(R.id.prefs_dict_lookup).performClick();
        final ReadActivity[] a = new ReadActivity[1];
        final GL10 gl = nullGl();
        final ReadSurface surface = read(a, textFile("lookup.txt", 100), gl);
        final PageView page = a[0].getDocument().views[0];
        final float[] p = at(surface, 0.08f, 0.06f);
        final long t = SystemClock.uptimeMillis();
        // A long press in look-up mode, with the same first-word point and timing as the selection
        // test.
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        // NotesTest.waitFor polls until the page has lookup rects.
        NotesTest.waitFor(() -> page.getLookupRects() != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // The state stays LONG_PRESS with nothing selected, and the look-up shows in a popup
        // window instead.
        assertEquals(PagesModeBase.PagingState.LONG_PRESS, surface.getMode().state);
        assertTrue(surface.getMode().selection.isEmpty());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        surface.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, p[0], p[1], 0));

        SettingsTest.page(PAGE_MODE).findViewById(R.id.prefs_refresh_on_touch).performClick();
        tap(surface, new float[]{470, 400});
        // refreshFrames is private to ReadSurface. A value of 1 after the edge tap shows that the
        // tap asked for a screen refresh.
        final Field refresh = ReadSurface.class.getDeclaredField("refreshFrames");
        refresh.setAccessible(true);
        assertEquals(1, refresh.getInt(surface));
        settle(surface, gl);
        // The edge tap did not turn the page, because with refresh on touch turned on it only
        // refreshes.
        assertEquals(0, a[0].getBus().getStickyEvent(PositionChangedEvent.class).firstPage);
    }

    /**
     * With two pages turned on in the settings, a PDF opened in landscape shows pages 1 and 2 side
     * by side and a turn shows 3 and 4; turned to portrait it shows one page a screen.
     */
    @Test
    public void twoPagesFromSettingsSpreadPdfInLandscape() throws Exception {
        SettingsTest.page(PAGE_MODE).findViewById(R.id.prefs_two_pages).performClick();
        // The landscape qualifier is set before the activity is built, so it starts in landscape
        // with the two-pages pref already on.
        RuntimeEnvironment.setQualifiers("+land");
        final File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "two.pdf");
        try (FileWriter w = new FileWriter(file)) {
            w.write("%PDF-1.4\n");
            for (int i = 1; i <= 4; i++) {
                w.write(i + " 0 obj << /Type /Page /MediaBox [0 0 600 800] >> endobj\n");
            }
        }
        final ReadActivity r = Robolectric.buildActivity(ReadActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ReadActivity.class).setData(Uri.fromFile(file))).setup().get();
        final GL10 gl = nullGl();
        final ReadSurface surface = openSurface(r, gl);
        // openSurface sized the surface to 480x800, so it is resized to the landscape 800x480
        // before any pages are drawn.
        size(surface, gl, 800, 480);
        // The exact class is checked, so the list or right-to-left subclasses do not pass.
        assertEquals(PagesModeSpread.class, surface.getMode().getClass());
        assertEquals(1, frames(r, surface, gl, 0).lastPage);
        assertEquals(2, shown(surface).size());
        // (790, 240) is the right edge of the landscape surface. The turn shows indexes 2 and 3,
        // so frames waits for first page 2 and the last page is 3.
        tap(surface, new float[]{790, 240});
        assertEquals(3, frames(r, surface, gl, 2).lastPage);

        // Only the surface goes back to portrait size, and after settling the position event shows
        // a single page, with first page equal to last.
        size(surface, gl, 480, 800);
        settle(surface, gl);
        final PositionChangedEvent e = r.getBus().getStickyEvent(PositionChangedEvent.class);
        assertEquals(e.firstPage, e.lastPage);
    }
}
