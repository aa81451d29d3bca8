/*
 * Couples an on-demand GL surface with the page mode that lays out and draws pages. Input and
 * lifecycle calls arrive on the UI thread and are forwarded to the mode, while onDrawFrame runs on
 * the GL thread and lets the mode draw on the shared canvas. Renders finished on other threads
 * wait in a queue until the mode drains it through getEventsRendered. Text, search, citation and
 * speech rects are computed per PageView and stored on it, and requestRender follows changes so
 * that a frame picks them up. setMode must be called before any touch, size or lifecycle call,
 * since those calls use mode without a check.
 */
package org.velnerix.read.widget;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.velnerix.codec.position.BasePosition;
import org.velnerix.codec.position.BookPosition;
import org.velnerix.codec.position.NotePosition;
import org.velnerix.codec.position.PageCitationRect;
import org.velnerix.codec.position.PageSearchRect;
import org.velnerix.codec.position.PageSpeechRect;
import org.velnerix.codec.position.PageTextRect;
import org.velnerix.codec.position.PositionRange;
import org.velnerix.codec.position.SpeechPosition;
import org.velnerix.codec.position.TocEntry;
import org.velnerix.doc.DictionaryRects;
import org.velnerix.event.RefreshEvent;
import org.velnerix.jni.JniDoc;
import org.velnerix.pref.Prefs;
import org.velnerix.pref.h4.Theme;
import org.velnerix.read.Document;
import org.velnerix.read.Page;
import org.velnerix.read.PageView;
import org.velnerix.read.ReadActivity;
import org.velnerix.read.gl.GlCanvas;
import org.velnerix.read.gl.EglConfigChooser;
import org.velnerix.read.gl.GuiTexture;
import org.velnerix.read.pagemode.PagesModeSpread;
import org.velnerix.render.PageRenderer;
import org.velnerix.render.events.PageSizeChangedEvent;
import org.velnerix.render.events.TileRenderEvent;
import org.velnerix.render.tasks.RenderQueue;

import cyrenor.android.utils.Size;
import cyrenor.android.utils.UiHandler;

/**
 * The reader's GL surface and its renderer: touches, wheel, size changes, resume and pause go to
 * the page mode, and each frame the mode draws on the canvas. It holds what the mode asks of the
 * document: the render queue, finished renders, the pages' text and overlay data, the TOC and the
 * current search hit.
 */
public class ReadSurface extends GLSurfaceView implements GLSurfaceView.Renderer {
    private final ReadActivity activity;
    private final PageRenderer renderer;
    private final RenderQueue queue;
    private final GlCanvas canvas = new GlCanvas();
    /**
     * A concurrent queue, so render threads can add to it while the GL thread drains it in
     * getEventsRendered.
     */
    private final ConcurrentLinkedQueue<TileRenderEvent> rendered = new ConcurrentLinkedQueue<>();
    private final List<TocEntry> toc;
    /**
     * Starts as the display size and is replaced on every size change; volatile because other
     * threads read it.
     */
    private volatile Size size;
    /**
     * Written on the GL thread in onSurfaceChanged and used there for the canvas and the black
     * refresh rect.
     */
    private volatile int glWidth;
    private volatile int glHeight;
    /**
     * Number of black frames still to draw before the pages return; a RefreshEvent sets it to 1.
     */
    private volatile int refreshFrames;
    private PagesModeSpread mode;
    /**
     * Built lazily by getGuiTextures on the GL thread.
     */
    private GuiTextures textures;
    /**
     * The current search hit; it is null after a new search until a hit is tapped.
     */
    private volatile PositionRange searchPos;
    /**
     * The trimmed, lower-cased query, shared with requestSearchRender, which may run on another
     * thread.
     */
    private volatile String searchQuery;
    private volatile String lookupText;
    /** Generations of the search and of the dictionary marks that pages' rects must match. */
    public volatile int searchGen = -1;
    /**
     * requestDictRender copies dictGen onto each page; this class never changes it.
     */
    public volatile int dictGen;

    /** The colours the pages are drawn on. */
    public static class ColorMode {
        public final boolean night;
        public final int backgroundColor;

        ColorMode(boolean night, int backgroundColor) {
            this.night = night;
            this.backgroundColor = backgroundColor;
        }
    }

    /** Icons drawn over pages, made on the GL thread when first drawn. */
    public static class GuiTextures {
        /**
         * Each icon is a 32 by 32 bitmap filled with a single ARGB colour.
         */
        private final GuiTexture note = icon(0xFFFFC107);
        private final GuiTexture cite = icon(0xFF1EABDF);
        private final GuiTexture citeSelected = icon(0xFF0D47A1);

        private static GuiTexture icon(int color) {
            final Bitmap b = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
            b.eraseColor(color);
            return GuiTexture.fromBitmap(b);
        }

        public GuiTexture getNoteIcon() {
            return note;
        }

        public GuiTexture getCiteIcon() {
            return cite;
        }

        public GuiTexture getCiteIconSelected() {
            return citeSelected;
        }
    }

    /** A page's layout facts: content is its content (crop) rect in page fractions, or null. */
    public static class PageMetrics {
        public final RectF content;

        PageMetrics(RectF content) {
            this.content = content;
        }
    }

    public ReadSurface(ReadActivity activity, PageRenderer renderer, RenderQueue queue) {
        super(activity);
        this.activity = activity;
        this.renderer = renderer;
        this.queue = queue;
        final DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        size = new Size(dm.widthPixels, dm.heightPixels);
        // The TOC is read from the renderer once, here, and the list is never refreshed
        // afterwards.
        toc = Collections.unmodifiableList(renderer.getToc());
        EglConfigChooser.configureSurface(this);
        // In this mode a frame is drawn only after requestRender, which is why every state change
        // below calls it.
        setRenderMode(RENDERMODE_WHEN_DIRTY);
        activity.getBus().register(this);
    }

    public void setMode(PagesModeSpread mode) {
        this.mode = mode;
    }

    public PagesModeSpread getMode() {
        return mode;
    }

    public Document getPages() {
        return activity.getDocument();
    }

    public Size getSize() {
        return size;
    }

    /**
     * Built afresh on each call from the current preference, so a night mode change shows on the
     * next frame.
     */
    public ColorMode getColorMode() {
        final boolean night = Prefs.get().nightMode;
        return new ColorMode(night, (night ? Theme.NIGHT : Theme.DAY).backgroundColor);
    }

    public GlCanvas getCanvas() {
        return canvas;
    }

    public List<TocEntry> getToc() {
        return toc;
    }

    public PositionRange getSearchPos() {
        return searchPos;
    }

    /**
     * Wraps the document's full crop rect for that page in a new object on every call.
     */
    public PageMetrics getPageMetrics(int page) {
        return new PageMetrics(getPages().crops.cropFull.get(page));
    }

    /**
     * Called while drawing on the GL thread; the null check rebuilds the icons after
     * onSurfaceCreated has dropped them.
     */
    public GuiTextures getGuiTextures() {
        if (textures == null) {
            textures = new GuiTextures();
        }
        return textures;
    }

    /** The renders finished since the last call. */
    public List<TileRenderEvent> getEventsRendered() {
        final List<TileRenderEvent> out = new ArrayList<>();
        // Polls until the queue is empty, so each event is handed out once; events added during
        // the loop may be included or left for the next call.
        for (TileRenderEvent e; (e = rendered.poll()) != null; ) {
            out.add(e);
        }
        return out;
    }

    /** Queues the renders; a prefetched mini that is rendered or on its way is not asked for again. */
    public void submitTiles(Document doc, List<Page> minis, List<Page> tiles, List<Page> prefetch, float zoom) {
        // Minis and tiles pass through as given, and only prefetch is filtered. Example: three
        // prefetch pages, one decoded and one current, leave one in wanted. The queue is not
        // called when all three lists end up empty.
        final List<Page> wanted = new ArrayList<>();
        for (Page p : prefetch) {
            if (!p.isDecoded() && !p.current) {
                wanted.add(p);
            }
        }
        if (!minis.isEmpty() || !tiles.isEmpty() || !wanted.isEmpty()) {
            queue.submitTiles(doc, minis, tiles, wanted, zoom);
        }
    }

    /** Loads the words of page (its selection rects) from the engine in the background. */
    public void requestSelectionRender(Document doc, PageView page) {
        // The engine call runs off the UI thread; the rects are assigned from the background
        // thread, and requestRender then asks for a frame that shows them.
        UiHandler.runInBackground(() -> {
            page.selectionRects = renderer.pageWords(page);
            requestRender();
        });
    }

    /** The words a press looks up: every word in dictionary lookup mode, else the page's dictionary words only. */
    public void requestLookupRender(Document doc, PageView page) {
        UiHandler.runInBackground(() -> {
            final List<PageTextRect> words = renderer.pageWords(page);
            final List<DictionaryRects> dict = page.dictRects;
            // Outside lookup mode, a word is kept only if some dictionary rect of the page has the
            // same text as its xPath; with no dictionary rects, every word is removed.
            if (!Prefs.get().dictLookupMode) {
                words.removeIf(w -> dict == null || dict.stream().noneMatch(d -> w.xPath.equals(d.word)));
            }
            page.lookupRects = words;
        });
    }

    /**
     * The range is inclusive: first 2 and last 4 request pages 2, 3 and 4, each as its own
     * background task.
     */
    public void requestRenderRange(Document doc, int first, int last) {
        for (int i = first; i <= last; i++) {
            requestSelectionRender(doc, doc.views[i]);
        }
    }

    /**
     * Loads page's words only when it has none yet.
     */
    public void renderSelectionRange(Document doc, PageView page, int first, int last) {
        if (page.getSelectionRects() == null) {
            requestSelectionRender(doc, page);
        }
    }

    /**
     * A position whose page is outside 0 to count minus 1 is dropped instead of being used to
     * index views.
     */
    private void requestPositionRender(Document doc, BasePosition position) {
        if (position.page >= 0 && position.page < doc.count) {
            requestSelectionRender(doc, doc.views[position.page]);
        }
    }

    /**
     * Notes, cites and speech positions all reload the selection words of the page they point to.
     */
    public void requestNoteRender(Document doc, NotePosition position) {
        requestPositionRender(doc, position);
    }

    public void requestCiteRender(Document doc, BookPosition position) {
        requestPositionRender(doc, position);
    }

    public void requestSpeechPosRender(Document doc, SpeechPosition position) {
        requestPositionRender(doc, position);
    }

    /** A new search: every page looks for query again, and no hit is the current one yet. */
    public void search(String query) {
        // Trimming and lower-casing here match the lower-cased page text in requestSearchRender; a
        // null query throws at trim.
        searchQuery = query.trim().toLowerCase();
        searchPos = null;
        // Raising the generation marks any search still running in the background as stale; each
        // page is stamped with the new value and its old hits are dropped.
        final int gen = ++searchGen;
        for (PageView page : getPages().views) {
            page.searchGen = gen;
            page.searchRects = null;
        }
        requestRender();
    }

    /**
     * The page's runs of neighbouring words that hold the query's words, one each, are its hits:
     * each word of a run is marked, keyed by page and the run's first word.
     */
    public void requestSearchRender(Document doc, PageView page) {
        final List<PageSearchRect> hits = new ArrayList<>();
        final int gen = page.searchGen;
        final String query = searchQuery;
        // An empty query gives no words and so no hits, without asking the engine.
        final List<PageTextRect> words = query == null || query.isEmpty()
                ? Collections.<PageTextRect>emptyList() : renderer.pageWords(page);
        // Example: "red fox" gives the terms red and fox; words "Reddish" and "foxes" at indices 7
        // and 8 match because each word only has to contain its term, and both rects get the key
        // page/7.
        final String[] terms = query == null ? new String[0] : query.split("\\s+");
        // The window start stops where fewer words remain than there are terms, so a run never
        // reads past the end.
        for (int i = 0; i + terms.length <= words.size(); i++) {
            int n = 0;
            while (n < terms.length && words.get(i + n).xPath.toLowerCase().contains(terms[n])) {
                n++;
            }
            // Only a full match, with n equal to the term count, adds rects; a partial run adds
            // nothing.
            for (int k = 0; n == terms.length && k < n; k++) {
                final PageTextRect w = words.get(i + k);
                hits.add(new PageSearchRect(w.left, w.top, w.right, w.bottom, page.number + "/" + i));
            }
        }
        // A new search started meanwhile has cleared the page for its own query.
        if (page.searchGen == gen && query == searchQuery) {
            page.searchRects = hits;
        }
    }

    // The engine stand-in has no dictionary marks, bookmark or context rects of its own: a
    // request settles the page's list as empty for the current generation.
    public void requestDictRender(Document doc, PageView page) {
        // Stamping dictGen records that this page's empty lists belong to the current dictionary
        // generation.
        page.dictGen = dictGen;
        page.dictRects = new ArrayList<>();
        page.contextRects = new ArrayList<>();
    }

    /**
     * After this, both lists are empty rather than null.
     */
    public void requestBookmarkRender(Document doc, PageView page) {
        page.bookmarkRects = new ArrayList<>();
        page.positionRects = new ArrayList<>();
    }

    public void requestContextRender(Document doc, PageView page) {
        page.contextRects = new ArrayList<>();
    }

    /** A cite bookmark's rect is the page word at its point (the stand-in keeps no citation rects). */
    public void requestCitationRender(Document doc, PageView page) {
        // Each cite bookmark gets one rect for every page word whose box contains its point. A
        // point between words gets none, and a point inside overlapping boxes gets several.
        final List<PageCitationRect> rects = new ArrayList<>();
        final List<PageTextRect> words = renderer.pageWords(page);
        for (BookPosition mark : page.citeBookmarks) {
            for (PageTextRect w : words) {
                if (w.contains(mark.x, mark.y)) {
                    rects.add(new PageCitationRect(w.left, w.top, w.right, w.bottom, mark.getKey(), 0));
                }
            }
        }
        page.citations = rects;
    }

    /** The engine's speech rects of page: xpath, then left, top, right and bottom (page fractions), per rect. */
    public void requestSpeechRender(Document doc, PageView page) {
        final List<Object> r = JniDoc.speechRect(renderer.getCore(), page.number);
        final List<PageSpeechRect> rects = new ArrayList<>();
        // Reads groups of five and ignores a shorter trailing group. Example: 10 entries give two
        // rects, and 12 entries still give two.
        for (int i = 0; i + 4 < r.size(); i += 5) {
            rects.add(new PageSpeechRect(((Number) r.get(i + 1)).floatValue(), ((Number) r.get(i + 2)).floatValue(),
                    ((Number) r.get(i + 3)).floatValue(), ((Number) r.get(i + 4)).floatValue(), (String) r.get(i)));
        }
        page.speechRects = rects;
    }

    public void setLookupText(String text) {
        lookupText = text;
    }

    /** The text actions (dictionary, translation, web search) for lookupText, until hideActions. */
    public void showLookupPopup() {
        // hideActions closes the actions through the same call with null.
        activity.showTextActions(lookupText);
    }

    public void hideActions() {
        activity.showTextActions(null);
    }

    public void onZoomFinished() {
        requestRender();
    }

    /** A finished render, from a render thread: kept for the next frame. */
    public void onEvent(TileRenderEvent event) {
        // Runs on the posting thread; it only queues the event and calls requestRender, which any
        // thread may call.
        rendered.add(event);
        requestRender();
    }

    /**
     * Forwards the event with the current view size so the mode can lay out the changed page
     * again.
     */
    public void onEvent(PageSizeChangedEvent event) {
        mode.onPageSizeChanged(event, size);
    }

    /** The search hit tapped on a page becomes the current one. */
    public void onEventMainThread(PositionRange hit) {
        // EventBus delivers this on the main thread; the next frame draws the new current hit.
        searchPos = hit;
        requestRender();
    }

    /** E-ink: one black frame, then the pages again. */
    public void onEventMainThread(RefreshEvent event) {
        // onDrawFrame counts this down and requests one more frame, so the pages are drawn right
        // after the black one.
        refreshFrames = 1;
        requestRender();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch is consumed, whether or not the mode acts on it.
        mode.onTouchEvent(event);
        return true;
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        // Wheel and other generic motion reach the default handling only when the mode declines
        // them.
        return mode.onGenericMotion(event) || super.onGenericMotionEvent(event);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The size is stored even when it is zero, but the document's layout is told only about
        // positive sizes.
        size = new Size(w, h);
        if (w > 0 && h > 0) {
            getPages().setViewSize(w, h);
        }
        mode.updateGestures();
        requestRender();
    }

    @Override
    public void onResume() {
        // super.onResume restarts the GL thread before the mode resumes and its gestures are
        // rebuilt.
        super.onResume();
        mode.resume();
        mode.updateGestures();
        requestRender();
    }

    @Override
    public void onPause() {
        // The mode is told first, while the GL thread still runs; super.onPause then pauses it.
        mode.onStopRead(getPages());
        super.onPause();
    }

    /**
     * Matches the register in the constructor; until this runs, the bus keeps a reference to this
     * view.
     */
    public void onDestroy() {
        activity.getBus().unregister(this);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // A new GL context makes older textures invalid, so the icons are dropped and
        // getGuiTextures rebuilds them.
        textures = null;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // Called on the GL thread before the first frame and on every resize.
        glWidth = width;
        glHeight = height;
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        canvas.begin(gl, glWidth, glHeight);
        // While a refresh is pending the frame is only black; the decrement and requestRender make
        // the following frame draw the pages.
        if (refreshFrames > 0) {
            refreshFrames--;
            canvas.fillRect(new RectF(0, 0, glWidth, glHeight), Color.BLACK);
            requestRender();
            return;
        }
        mode.drawFrame();
    }
}
