/*
 * Turns touch, mouse-wheel and pinch input into a paging state machine, scroll offsets, zoom and
 * text selection for a paged document surface, and schedules which page bitmaps, tiles and overlay
 * rectangles get decoded for the visible page range. GestureDetector and ScaleGestureDetector
 * callbacks take the ReentrantLock, read and change the shared `state`, `selection`, `selectedPos`
 * and `speechPos`, and pass presses to the abstract handlePress, while handlePageAction holds the
 * shared per-page tap, long-press and drag rules. Scrolling goes through one Scroller whose
 * targets are clamped to viewWidth..scrollMaxX and viewHeight..scrollMaxY, with prepareScroll
 * called before each scroll or fling. A frame first calls startDecoding to apply finished render
 * events, recycle far pages and queue new tiles, then the draw methods paint tiles and overlays.
 * The static create picks the concrete subclass from page direction, text direction and surface
 * orientation.
 */
package org.velnerix.read.pagemode;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.util.Pair;
import android.view.GestureDetector;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.animation.LinearInterpolator;

import android.widget.Scroller;

import de.greenrobot.event.EventBus;

import org.velnerix.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import org.velnerix.App;
import org.velnerix.DeviceLimits;
import org.velnerix.book.DocFormat;
import org.velnerix.book.Word;
import org.velnerix.codec.position.BasePosition;
import org.velnerix.codec.position.BookPosition;
import org.velnerix.codec.position.CitationPosition;
import org.velnerix.codec.position.NotePosition;
import org.velnerix.codec.position.PageBookmarkRect;
import org.velnerix.codec.position.PageCitationRect;
import org.velnerix.codec.position.PageDictionaryRect;
import org.velnerix.codec.position.PagePositionRect;
import org.velnerix.codec.position.PageSearchRect;
import org.velnerix.codec.position.PageSpeechRect;
import org.velnerix.codec.position.PageTextRect;
import org.velnerix.codec.position.PositionRange;
import org.velnerix.codec.position.SpeechPosition;
import org.velnerix.codec.position.TocEntry;
import org.velnerix.doc.DictionaryRects;
import org.velnerix.doc.crop.PageCrop;
import org.velnerix.render.events.PageSizeChangedEvent;
import org.velnerix.render.events.TileRenderEvent;
import org.velnerix.event.RefreshEvent;
import org.velnerix.event.Sleep;
import org.velnerix.library.Highlights;
import org.velnerix.pref.DeviceUtil;
import org.velnerix.pref.Prefs;
import org.velnerix.pref.ReadPrefs;
import org.velnerix.pref.ViewPrefs;
import org.velnerix.pref.h4.PageDirection;
import org.velnerix.pref.h4.TextDirection;
import org.velnerix.pref.h4.Theme;
import org.velnerix.read.Document;
import org.velnerix.read.Page;
import org.velnerix.read.PageView;
import org.velnerix.read.ReadActivity;
import org.velnerix.read.TilesLevel;
import org.velnerix.read.gl.GlCanvas;
import org.velnerix.read.gl.GuiTexture;
import org.velnerix.read.gl.JniBitmapCache;
import org.velnerix.read.pagemode.Gestures.GestureType;
import org.velnerix.read.widget.ReadSurface;
import org.velnerix.util.DebugTiles;

import cyrenor.android.utils.Dimens;
import cyrenor.android.utils.L;
import cyrenor.android.utils.MathUtils;
import cyrenor.android.utils.Size;
import cyrenor.android.utils.StringUtils;
import cyrenor.android.utils.UiHandler;

public abstract class PagesModeBase implements GestureDetector.OnGestureListener, ScaleGestureDetector.OnScaleGestureListener {
    protected static final L log = new L("PagesModeBase");

    /**
     * Width in pixels of the strip along the left edge where a vertical drag changes brightness
     * instead of scrolling: 48dp on screens narrower than 600dp, 60dp otherwise.
     * onBrightnessScroll rejects any event whose x lies beyond it.
     */
    private static final int edgeWidth = Dimens.dpToPx(Dimens.screenWidthDp < 600 ? 48.0F : 60.0F);
    /**
     * Minimum accumulated drag in pixels before a brightness swipe starts, and the horizontal
     * distance past which a drag in the edge strip is handed back to normal scrolling.
     */
    private static final int slop = Dimens.dpToPx(4.0F);
    /**
     * While this constant is false the Scroller gets no interpolator and onFling uses
     * Scroller.fling; when true, the scroller would be linear and a fling would jump straight
     * toward a vertical scroll bound.
     */
    private static final boolean fastFling = false;

    protected static final boolean debugEnabled = App.DEBUG;
    protected static final boolean debugTouch = App.DEBUG;
    protected static final boolean debugDictionary = false;

    /**
     * Gesture states. When a finger lifts, onTouchFinished returns every state except IDLE,
     * AUTOSCROLL, TURN and AUTOTURN to IDLE, so animated states outlive the touch that started
     * them.
     */
    public enum PagingState {
        IDLE, JUMP,
        SCALE, SCROLL, AUTOSCROLL, SCROLL_STOP, TURN, AUTOTURN,
        LONG_PRESS, BRIGHTNESS_SWIPE,
        SELECTION_WAIT, SELECTION_WORDS, SELECTION_CHARS
    }

    /**
     * Drag distance summed since the last brightness step; brightnessDy drives the step size. Both
     * sums are cleared after a step, when a drag is rejected as horizontal, and when the touch
     * finishes in BRIGHTNESS_SWIPE.
     */
    private float brightnessDx;
    private float brightnessDy;
    protected int startX;
    protected int startY;
    // scroll bounds: viewWidth..scrollMaxX horizontally, viewHeight..scrollMaxY vertically
    protected int viewWidth;
    protected int viewHeight;
    protected int scrollMaxX;
    protected int scrollMaxY;
    /**
     * Current gesture state. Most changes go through setState, which also publishes selection
     * actions for every state other than IDLE.
     */
    protected PagingState state = PagingState.IDLE;
    /**
     * Current scale factor, kept in 1..8 by onScale. savedZoom copies it at the end of each pinch
     * and is the zoom used when hit-testing note icons, citation icons and controls on a tap.
     */
    protected float zoom = 1;
    protected float savedZoom = 1;
    /**
     * Most selection operations return a new PositionSelection that is assigned back here, so a
     * change can be detected by reference, as the FINGER_DOWN branch does with newSel !=
     * selection.
     */
    protected PositionSelection selection = new PositionSelection();
    /**
     * The note or citation word picked by the last tap. A second tap on the same position only
     * hides the actions instead of requesting another render; a long press, a selection drag and
     * clearSelection reset it to null.
     */
    protected CitationPosition selectedPos;
    protected SpeechPosition speechPos;
    protected String posKey;
    /**
     * Set to 128, together with posKey, by flashPosition.
     */
    protected int flashAlpha = 0;
    protected String lookupText;
    protected boolean skipGestures;
    /**
     * Set by onScaleEnd and cleared when the touch goes up or is cancelled; while it is set,
     * onScroll ignores prefs.lockX, so the rest of a pinch touch can still pan sideways.
     */
    protected boolean scaleEnded = false;
    /**
     * Guards the gesture, zoom and selection fields shared by the input callbacks and the public
     * setters. It must be reentrant: onDown holds it and then calls stopAutoScroll, which locks
     * again.
     */
    private final ReentrantLock lock = new ReentrantLock();
    protected final ReadActivity activity;
    protected final ReadSurface view;
    /**
     * Passed to Prefs.layoutFor by computeLayout.
     */
    protected final boolean spreadAllowed;
    /**
     * Pinch zoom is enabled only when the constructor's scalable argument and this flag are both
     * true; the flag is also passed to DebugTiles.check.
     */
    protected final boolean fixedFlag;
    protected ViewPrefs prefs;
    protected final EventBus bus;
    protected final Scroller scroller;
    protected final TouchHandler touchHandler;
    protected final ScaleGestureDetector scaleDetector;
    protected final boolean scaleEnabled;

    /**
     * Builds the input pipeline: the scroller, the touch handler and the scale detector all report
     * back to this instance, and the shared Gestures state is reset for the new mode.
     */
    PagesModeBase(final ReadActivity activity, final ReadSurface view, final boolean scalable, final boolean spreadAllowed, final boolean fixedFlag, final ViewPrefs prefs) {
        this.activity = activity;
        this.view = view;
        this.spreadAllowed = spreadAllowed;
        this.fixedFlag = fixedFlag;
        this.prefs = prefs;
        bus = activity.getBus();

        // With a null interpolator, android.widget.Scroller falls back to its default easing
        // curve.
        final LinearInterpolator interpolator = fastFling ? new LinearInterpolator() : null;
        scroller = new Scroller(activity, interpolator);

        touchHandler = new TouchHandler(activity, this);
        scaleDetector = new ScaleGestureDetector(activity, this);
        scaleEnabled = scalable && fixedFlag;

        // resume repeats this reset when the mode comes back to the foreground.
        Gestures.reset();
    }

    /**
     * True only when the view's color mode is a night mode, the night-dim preference is on and the
     * night brightness is below 15; drawCitationRects then uses each highlight's night color.
     */
    private boolean isNightMode() {
        final Prefs p = Prefs.get();
        return view.getColorMode().night && p.nightDim && p.nightBrightness < 15;
    }

    /**
     * Called when a dictionary or note position has been updated elsewhere. Only when it is the
     * same object as selectedPos (reference comparison) is the selection rebuilt from it at the
     * current zoom, its page ranges requested and its surrounding pages checked; if the rebuilt
     * selection is empty, selectedPos is dropped. The render request comes after unlock.
     */
    private void refreshPosition(final BasePosition position) {
        lock();
        final CitationPosition pos = selectedPos;
        if (pos != null && pos == position) {
            selection = SelectionFactory.fromPosition(view.getPages(), position, zoom);
            ensureSelectionRendered(selection);
            checkSelectionContext(selection);

            if (selection.isEmpty()) {
                selectedPos = null;
            }
        }
        unlock();
        view.requestRender();
    }

    /**
     * Maps a rectangle in page fractions (0..1) to viewport pixels. Example: page rect left 100
     * and width 400 at this zoom, viewport.left 50, rect.left 0.25 gives 100 + 0.25 * 400 - 50 =
     * 150. All four sides of the copy are overwritten, so only its type matters.
     */
    private RectF mapRect(final RectF viewport, final PageView pageView,
                          final RectF rect, final float zoom) {
        final RectF r = new RectF(rect);
        final RectF v = pageView.getPageRect(zoom);
        r.left = v.left + rect.left * v.width() - viewport.left;
        r.top = v.top + rect.top * v.height() - viewport.top;
        r.right = v.left + rect.right * v.width() - viewport.left;
        r.bottom = v.top + rect.bottom * v.height() - viewport.top;
        return r;
    }

    /**
     * Makes sure the pages around the selection have selection rectangles before the selection is
     * recomputed. The window runs from one page before the start anchor to one page after the end
     * anchor, clamped to the document. Example: anchors on pages 0 and 4 of a 5-page document give
     * first = max(0, -1) = 0 and last = min(4, 5) = 4.
     */
    private void checkSelectionContext(final PositionSelection selection) {
        if (selection.isEmpty()) return;
        if (App.DEBUG)
            L.debug("PagesModeBase checkSelectionContext");

        final Document pages = view.getPages();
        // anchor1 takes the anchor that opens the range and anchor2 the one that closes it,
        // whichever way the drag went; the page window below depends on this order.
        final PositionSelection.Anchor anchor1 = selection.last.isReversed() ? selection.last : selection.first;
        final PositionSelection.Anchor anchor2 = selection.last.isForward() ? selection.last : selection.first;

        final int first = Math.max(0, anchor1.page.index - 1);
        final int last = Math.min(pages.count - 1, anchor2.page.index + 1);
        // Only the two boundary pages are checked, and blank pages never trigger a render. If
        // either boundary page is missing its rects, the whole range is requested and the refresh
        // waits for a later call.
        final boolean refresh = pages.views[first].getSelectionRects() == null && !pages.views[first].blank
                || pages.views[last].getSelectionRects() == null && !pages.views[last].blank;

        if (refresh) {
            view.requestRenderRange(pages, first, last);
        } else {
            selection.refresh(pages, zoom);
            ensureSelectionRendered(selection.resolve());
        }
    }

    /**
     * For each page in the selection, a selection-range render is requested only when the range is
     * complete or still loading and the page has no tile at the range's index; every other page is
     * skipped.
     */
    private void ensureSelectionRendered(final PositionSelection selection) {
        if (App.DEBUG)
            L.debug("PagesModeBase checkSelectionRTL");

        // The keys are copied into a list so the loop does not walk the map's live key view.
        final List<PageView> views = new ArrayList<>(selection.ranges.keySet());
        for (final PageView pageView : views) {
            final SelectionRange range = selection.ranges.get(pageView);
            if (!range.isComplete() && !range.loading || pageView.getTileAt(range.getIndex()) != null) {
                continue;
            }

            final int first = range.start;
            final int last = range.end;
            view.renderSelectionRange(view.getPages(), pageView, first, last);
        }
    }

    /**
     * Factory for the concrete paging mode. VERTICAL direction gives a list mode; otherwise
     * right-to-left text gives an RTL mode, and left-to-right text requires HORIZONTAL. Each case
     * has a spread variant for two-page layout. Example: a 1280x800 surface, a fixed-layout book,
     * the two-pages preference on, HORIZONTAL direction and left-to-right text give
     * PagesModeSpread. rtl here comes straight from the prefs, without the device-flip inversion
     * that isRtl applies.
     */
    public static PagesModeBase create(final ReadActivity activity, final ReadSurface view, final DocFormat book, final ViewPrefs p) {
        final boolean debug = App.DEBUG;
        if (debug) {
            log.info("PagesModeBase: create GO");

            UiHandler.assertMainThread();
        }

        final boolean rtl = TextDirection.isRtl(p.directionCode);

        // When activity flag 1 is set, the direction comes from ReadPrefs.previewTarget instead of
        // the book's stored direction, and the mode is later marked skipGestures.
        final PageDirection specificDirection = activity.isFlagSet(1) ? ReadPrefs.previewTarget : Prefs.getDirection(book);

        final boolean twoPagesLayout;

        // two pages side by side only for fixed layout documents in landscape
        if (Prefs.get().twoPagesLayout) {
            // The width must be strictly greater than the height, so a square surface gets the
            // single-page layout.
            twoPagesLayout = view.getSize().width() > view.getSize().height() && book.fixedLayout;
        } else {
            twoPagesLayout = false;
        }

        if (debug) {
            log.noticeFormat("PagesModeBase twoPagesLayoutFixd: %b, size: %s, format_fixed: %b", Prefs.get().twoPagesLayout, view.getSize(), book.fixedLayout);
        }

        PagesModeBase mode;
        if (specificDirection == PageDirection.VERTICAL) {

            if (twoPagesLayout) {
                log.notice("PagesModeBase: create PagesModeTwoPagesList");
                mode = new PagesModeTwoPagesList(activity, view, book.scalable, p);
            } else {
                log.notice("PagesModeBase: create PagesModeList");
                mode = new PagesModeList(activity, view, book.scalable, p);
            }

        } else if (rtl) {

            if (twoPagesLayout) {
                log.notice("PagesModeBase: create PagesModeSpreadRTL");
                mode = new PagesModeSpreadRtl(activity, view, book.scalable, p);
            } else {
                log.notice("PagesModeBase: create PagesModeSingle");
                mode = new PagesModeSingleRtl(activity, view, book.scalable, p);
            }
        } else {
            // Any direction other than VERTICAL or HORIZONTAL is rejected for left-to-right text.
            if (specificDirection != PageDirection.HORIZONTAL) {
                throw new IllegalStateException();
            }
            if (twoPagesLayout) {
                log.notice("PagesModeBase: create PagesModeSpread");
                mode = new PagesModeSpread(activity, view, book.scalable, p);
            } else {
                log.notice("PagesModeBase: create PagesModeSingle");
                mode = new PagesModeSingleLtr(activity, view, book.scalable, p);
            }
        }

        // With flag 1, gesture zones are laid out for the chosen direction at once, and
        // skipGestures makes handlePageAction, drawPageOverlays, drawCitationRects and
        // drawDictionaryRects return early.
        if (activity.isFlagSet(1)) {
            Gestures.setLayout(specificDirection, view.getSize());
            mode.skipGestures = true;
        }

        if (debug) {
            log.info("PagesModeBase: create OK");
        }

        return mode;
    }

    /**
     * Decides whether a dictionary match lies inside the page's context rectangles. Only the first
     * context rect that contains the centre of the match's first rect counts: the result is true
     * if any non-hidden word of the match shares that context rect's XPath, and false otherwise,
     * even when a later context rect would match. Null or empty context lists give false.
     */
    private boolean dictContextContains(final List<PageBookmarkRect> contextRects,
                                        final PageDictionaryRect rect) {
        if (contextRects == null || contextRects.isEmpty()) {
            return false;
        }

        final float cx = rect.centerX();
        final float cy = rect.centerY();
        for (final PageBookmarkRect crr : contextRects) {
            if (crr.contains(cx, cy)) {
                if (debugDictionary) {
                    L.infoFormat("PagesModeBase dictContextContains %f:%f - %s [%b]",
                            cx, cy, crr.toShortString(), Boolean.TRUE);
                }

                for (final Word word : rect.position.getWords()) {
                    if (word.isHidden()) {
                        continue;
                    }

                    if (StringUtils.isEqual(word.getXPath(), crr.xPath)) {
                        if (debugDictionary) {
                            L.infoFormat("PagesModeBase dictContextContains xpath:%s OK", crr.xPath);
                        }
                        return true;
                    }
                }

                return false;
            } else {
                if (debugDictionary) {
                    L.debugFormat("PagesModeBase dictContextContains %f:%f - %s [%b]",
                            cx, cy, crr.toShortString(), Boolean.FALSE);
                }
            }
        }

        return false;
    }

    public SpeechPosition getSpeechPos() {
        return speechPos;
    }

    protected Size getSurfaceSize() {
        return view.getSize();
    }

    protected int getSurfaceWidth() {
        return view.getSize().width();
    }

    public boolean hasSelection() {
        return !selection.isEmpty();
    }

    public boolean isScaling() {
        return state == PagingState.SCALE;
    }

    protected final void lock() {
        lock.lock();
    }

    /**
     * A flipped device inverts the text direction from the prefs; create ignores this flip.
     */
    protected boolean isRtl() {
        if (DeviceUtil.isFlipped()) {
            return !TextDirection.isRtl(prefs.directionCode);
        } else {
            return TextDirection.isRtl(prefs.directionCode);
        }
    }

    public void updateDictPosition(final BookPosition position) {
        refreshPosition(position);
    }

    public void updateNotePosition(final NotePosition position) {
        refreshPosition(position);
    }

    /**
     * Mouse-wheel scrolling. Only events from a mouse source with a non-zero vertical axis are
     * taken, and none while a selection exists. Each wheel unit moves 20 pixels. Android reports
     * scrolling up as a positive axis value, so a notch toward the user (-1) gives dy = +20.
     */
    public boolean onGenericMotion(final MotionEvent event) {
        // isFromSource exists only from API 18, so older versions test the source bits directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (!event.isFromSource(InputDevice.SOURCE_MOUSE)) return false;
        } else if ((event.getSource() & InputDevice.SOURCE_MOUSE) != InputDevice.SOURCE_MOUSE)
            return false;

        final float dvf = event.getAxisValue(MotionEvent.AXIS_VSCROLL);
        if (dvf == 0) return false;

        if (hasSelection()) return false;
        final float dy = -dvf * 20;

        if (App.DEBUG) L.infoFormat("PagesModeBase AXIS_VSCROLL %f", dvf);

        lock();

        // False means a selection drag, a pinch or an automatic page turn owns the event, so the
        // wheel does not scroll.
        if (!handleSelectionMove(event)) {
            unlock();
            return false;
        }

        // Brightness is checked before scrolling, so a wheel turned over the left edge strip
        // changes brightness.
        if (onBrightnessScroll(event, 0, dy)) {
            unlock();
            return true;
        }

        if (state == PagingState.LONG_PRESS) {
            unlock();
            return false;
        }

        // A wheel event has no matching up event. The scroll is applied at once (duration 0), and
        // onTouchFinished is called directly so the state falls back from SCROLL to IDLE in the
        // same call.
        setState(PagingState.SCROLL);
        activity.setHold(true);
        activity.resetUi();

        prepareScroll();
        scrollBy(getScrollX(), getScrollY(), 0, (int) dy, 0);
        onTouchFinished();
        unlock();
        view.requestRender();
        return true;
    }

    /**
     * Gesture callback for a middle press; lookup handling happens in the subclass's handlePress.
     */
    public void onMiddlePress(final MotionEvent e) {
        if (App.DEBUG) log.trace("onMiddlePress");
        lock();
        handlePress(GestureType.MIDDLE_PRESS, e.getX(), e.getY());
        unlock();
    }

    public void reselectCurrent() {
        checkSelectionContext(selection);
    }

    /**
     * Returns true when the drag is taken as brightness input. It needs the preference on, lookup
     * mode off, x within edgeWidth, and the state not SCROLL, so a page scroll that is already
     * running never becomes a brightness swipe. Before the swipe starts, a small vertical drag is
     * taken without effect and a mostly horizontal one past slop is handed back. Vertical
     * distances from GestureDetector are old minus new, so a finger moving up gives positive
     * steps.
     */
    protected boolean onBrightnessScroll(final MotionEvent event, final float distanceX, final float distanceY) {
        checkThread();

        if (!Prefs.get().brightnessGesture || Prefs.get().dictLookupMode) return false;

        if (event.getX() > edgeWidth) return false;

        if (state == PagingState.SCROLL) {
            if (App.DEBUG) log.trace("onScrollBrightness decline: SCROLL");
            return false;
        }

        boolean changed = false;

        brightnessDx += distanceX;
        brightnessDy += distanceY;
        int step;

        if (state == PagingState.BRIGHTNESS_SWIPE) {
            // Once swiping, each 10dp of summed drag is one step, with integer division
            // truncating. Example: 25dp gives step 2; the sums are then cleared, so the leftover
            // 5dp is lost.
            step = Dimens.pxToDp(brightnessDy) / 10;
        } else {
            float absDx = Math.abs(brightnessDx);
            float absDy = Math.abs(brightnessDy);

            if (absDx > absDy && absDx > slop) {
                brightnessDx = 0;
                brightnessDy = 0;
                if (App.DEBUG) log.trace("onScrollBrightness decline: mBrightnessX > BRIGHTNESS_SLOP");
                return false;
            }

            if (absDy < slop) {
                return true;
            }

            // The first step of a swipe is always ±1 and sets changed, so adjustBrightness can
            // tell the opening step from later ones.
            setState(PagingState.BRIGHTNESS_SWIPE);
            step = brightnessDy > 0 ? 1 : -1;
            activity.showBrightnessBar();
            changed = true;
        }

        if (Math.abs(step) > 0) {
            brightnessDx = 0;
            brightnessDy = 0;
            activity.adjustBrightness(step, changed);
        }

        return true;
    }

    /**
     * Rebuilds the selection from a speech position at the current zoom and requests whatever is
     * needed to show it; selectedPos is left unchanged.
     */
    public void selectSpeechPosition(final SpeechPosition position) {
        lock();
        selection = SelectionFactory.fromPosition(view.getPages(), position, zoom);
        ensureSelectionRendered(selection);
        checkSelectionContext(selection);
        unlock();
        view.requestRender();
    }

    /**
     * With refreshOnTouch, each event only posts a RefreshEvent and no gesture runs. Otherwise the
     * scale detector sees the event before the touch handler. On up or cancel, scaleEnded is
     * cleared and onTouchFinished runs under the lock.
     */
    public void onTouchEvent(final MotionEvent event) {
        if (App.DEBUG && debugTouch)
            log.noticeFormat("onTouchEvent %s, selection: %b", state, !selection.isEmpty());

        if (Prefs.get().refreshOnTouch) {
            bus.post(new RefreshEvent());
            return;
        }

        if (scaleEnabled) {
            scaleDetector.onTouchEvent(event);
        }

        touchHandler.onTouch(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                lock();
                scaleEnded = false;
                onTouchFinished();
                unlock();
                break;
            }
        }

        view.requestRender();
    }

    /**
     * Called when the finger lifts. A finished word or character drag is finalised at the current
     * zoom and its pages are requested. A pinch stores its zoom in savedZoom. A brightness swipe
     * clears its sums and releases the hold.
     */
    protected void onTouchFinished() {
        checkThread();

        if (App.DEBUG)
            log.traceFormat("onTouchFinished %s, selection: %b", state, !selection.isEmpty());

        switch (state) {
            case SELECTION_CHARS:
            case SELECTION_WORDS:
                setState(PagingState.IDLE);

                selection = selection.finish(zoom);
                ensureSelectionRendered(selection);
                checkSelectionContext(selection);
                break;
            case BRIGHTNESS_SWIPE:
                setState(PagingState.IDLE);
                brightnessDx = 0;
                brightnessDy = 0;
                activity.setHold(false);
                break;
            case SCALE:
                savedZoom = zoom;
                setState(PagingState.IDLE);
                break;
            case SCROLL_STOP:
            case SCROLL:
            case LONG_PRESS:
            case SELECTION_WAIT:
            case JUMP:
                setState(PagingState.IDLE);
                break;
            default:
                break;
        }
    }

    /**
     * Shared per-page handling of press gestures; it returns true when the press is used up.
     * Callers in this class hold the lock, as checkThread asserts in debug builds. Any action
     * other than the six handled ones throws.
     */
    protected boolean handlePageAction(final GestureType action, final PageView pageView, final float x, final float y) {
        checkThread();

        if (skipGestures) {
            return false;
        }

        // In dictionary lookup mode a press only prepares lookup rects, and a middle or long press
        // on a word opens the lookup popup; every other case returns false so normal tap zones
        // still work.
        if (Prefs.get().dictLookupMode) {
            if (action == GestureType.BEGIN_PRESS) {
                if (pageView.getLookupRects() == null) {
                    view.requestLookupRender(view.getPages(), pageView);
                }
            } else if (action == GestureType.MIDDLE_PRESS || action == GestureType.LONG_PRESS) {
                final String word = pageView.findLookupText(x, y);
                if (word != null) {
                    setState(PagingState.LONG_PRESS);
                    activity.setLookupWord(word);
                    view.setLookupText(word);
                    view.showLookupPopup();
                    return true;
                }
            }
            return false;
        }

        // Show-press fires before the gesture is known, so lookup and selection rects are
        // requested early, ready for a later long press or tap.
        if (action == GestureType.BEGIN_PRESS) {
            if (App.DEBUG)
                L.debug("PagesModeBase pageAction BEGIN_PRESS");
            if (pageView.getLookupRects() == null) {
                view.requestLookupRender(view.getPages(), pageView);
            }
            if (pageView.getSelectionRects() == null) {
                view.requestSelectionRender(view.getPages(), pageView);
            }
            return true;
        }

        if (action == GestureType.MIDDLE_PRESS) {
            if (App.DEBUG)
                L.debug("PagesModeBase pageAction MIDDLE_PRESS");
            final String word = pageView.findLookupText(x, y);
            if (word != null) {
                setState(PagingState.LONG_PRESS);
                activity.setLookupWord(word);
                view.setLookupText(word);
                view.showLookupPopup();
            }

            return true;
        }

        // A tap is tried against targets in a fixed order: links, form controls, the note icon,
        // the citation icon, search hits, the note word or citation word under the finger, and
        // finally speech. An unlocked speech position is cleared first.
        if (action == GestureType.SINGLE_PRESS) {
            if (App.DEBUG)
                L.debug("PagesModeBase pageAction SINGLE_PRESS");

            // The local copy keeps the speech position from before the clear below, so the speech
            // branch at the end still runs. If the field was cleared, that branch returns true,
            // which means a tap that dismisses speech is used up.
            final SpeechPosition speechPosition = this.speechPos;
            if (speechPosition != null && !speechPosition.locked) {
                SpeechActions.clear(bus);
                speechPos = null;

                if (App.DEBUG)
                    L.warn("PagesModeBase SINGLE_PRESS mPosSpeech = null");
            }

            final Document pages = view.getPages();

            if (LinkTaps.handle(activity, pageView.findLink(x, y))) {
                activity.setHold(true);
                activity.resetUi();
                view.hideActions();
                return true;
            }

            if (HitTests.hitControl(activity, pageView.findControl(x, y, savedZoom))) {
                activity.setHold(true);
                activity.resetUi();
                view.hideActions();
                return true;
            }

            NotePosition hitNote = HitTests.findNote(pageView, pages, x, y, savedZoom);
            BookPosition hitCitation = pageView.findCitationIcon(x, y, savedZoom);
            NotePosition hitNoteWord = HitTests.findNoteWord(pageView, pages, x, y);
            BookPosition hitWord = pageView.findCitation(x, y);

            // When the tap hits both a note icon and a note word, a note that is already shown and
            // a note word that is already selected drop out, so the tap moves on to the other
            // target.
            if (hitNote != null && hitNoteWord != null) {
                if (activity.isNoteShown(hitNote)) {
                    hitNote = null;
                }
                if (selectedPos != null && selectedPos == hitNoteWord) {
                    hitNoteWord = null;
                }
            }

            // The same rule between a note icon and a citation icon: whichever already has its
            // note shown is ignored.
            if (hitNote != null && hitCitation != null) {
                if (activity.isNoteShown(hitNote)) {
                    hitNote = null;
                }
                if (activity.isNoteShown(hitCitation)) {
                    hitCitation = null;
                }
            }

            if (hitNote != null) {
                L.event("dict_note_icon");
                activity.showNotePopup(hitNote);
                return true;
            }

            // When both a citation icon and a citation word are hit, a citation whose note is
            // shown, or a word that is already selected, gives way.
            if (hitCitation != null && hitWord != null) {
                if (activity.isNoteShown(hitCitation)) {
                    hitCitation = null;
                }

                if (selectedPos != null && selectedPos == hitWord) {
                    hitWord = null;
                }
            }

            if (hitCitation != null) {
                L.event("cite_note_icon");
                activity.showNotePopup(hitCitation);
                return true;
            }

            PageSearchRect hitSearch = pageView.findSearchRect(x, y);

            // A search hit inside the current search position is ignored, so tapping the active
            // match does not act on it again.
            if (hitSearch != null && view.getSearchPos() != null && view.getSearchPos().containsXPath(hitSearch.xPath)) {
                hitSearch = null;
            }

            if (HitTests.hitSearch(activity, bus, pageView, hitSearch, x, y)) {
                activity.setHold(true);
                activity.resetUi();
                view.hideActions();
                return true;
            }

            // A note word and a citation word overlap; whichever covers the larger measured area
            // is dropped so the smaller target wins.
            if (hitNoteWord != null && hitWord != null) {
                final float citeSquare = pageView.measureText(hitWord.getKey());
                final float wordSquare = pageView.measureWord(hitNoteWord.anchor, hitNoteWord.xPath);

                if (App.DEBUG)
                    L.infoFormat("PagesModeBase calcSquare citeSquare:%f|%d, wordSquare:%f|%d", citeSquare, Math.round(citeSquare * 1000.0F), wordSquare, Math.round(wordSquare * 1000.0F));

                // compared with three decimal places of precision
                final float citeRounded = Math.round(citeSquare * 1000.0F);
                final float wordRounded = Math.round(wordSquare * 1000.0F);

                // Example: citeSquare 0.0123 and wordSquare 0.0121 both round to 12, a tie. On a
                // tie the note word wins only when the citation word is already selected;
                // otherwise the citation word is kept.
                if (citeRounded > wordRounded) {
                    hitWord = null;
                } else if (wordRounded > citeRounded) {
                    hitNoteWord = null;
                } else {
                    if (selectedPos != null) {
                        if (hitWord == selectedPos) {
                            hitWord = null;
                        } else {
                            hitNoteWord = null;
                        }
                    } else {
                        hitNoteWord = null;
                    }
                }
            }

            // Tapping the note word that is already selected only hides the actions. This check
            // uses equals, while the citation check below compares references.
            if (hitNoteWord != null && hitNoteWord.equals(selectedPos)) {
                activity.resetUi();
                activity.setHold(true);
                view.hideActions();

                return true;
            }

            // A newly tapped note word becomes selectedPos and its highlight is requested,
            // replacing any earlier citation selection.
            if (hitNoteWord != null) {
                selectedPos = hitNoteWord;
                view.requestNoteRender(view.getPages(), hitNoteWord);
                activity.setHold(true);
                activity.resetUi();
                return true;
            }

            if (hitWord != null && selectedPos != null && hitWord == selectedPos) {
                activity.resetUi();
                activity.setHold(true);
                view.hideActions();

                return true;
            }

            if (hitWord != null) {
                selectedPos = hitWord;
                view.requestCiteRender(view.getPages(), hitWord);
                activity.setHold(true);
                activity.resetUi();
                return true;
            }

            // While speech is playing, any tap that reaches here pauses it through Sleep;
            // otherwise a tap on the spoken text re-requests the speech highlight.
            if (speechPosition != null) {
                if (activity.isSpeaking()) {
                    Sleep.pause();
                    return true;
                }

                if (HitTests.hitSpeech(pageView, speechPosition, x, y)) {
                    view.requestSpeechPosRender(view.getPages(), speechPosition);
                    return true;
                }

                if (this.speechPos == null) {
                    return true;
                }
            }

            return false;
        }

        // A long press drops any picked position and unlocked speech, and clears the selection
        // actions. If lookup rects are ready and a word lies under the finger, it opens the lookup
        // popup. Otherwise selection starts: with no selection rects yet it waits in
        // SELECTION_WAIT at the point and requests them; with rects it selects the word, or
        // returns to IDLE when no word is hit.
        if (action == GestureType.LONG_PRESS) {
            if (App.DEBUG)
                L.debug("PagesModeBase pageAction LONG_PRESS");

            selectedPos = null;

            final SpeechPosition speechPosition = this.speechPos;
            if (speechPosition != null && !speechPosition.locked) {
                SpeechActions.clear(bus);
                speechPos = null;

                if (App.DEBUG)
                    L.warn("PagesModeBase LONG_PRESS mPosSpeech = null");
            }

            SelectionActions.clear(bus);

            if (pageView.getLookupRects() != null) {
                final String word = pageView.findLookupText(x, y);
                if (word != null) {
                    setState(PagingState.LONG_PRESS);
                    activity.setLookupWord(word);
                    view.setLookupText(word);
                    view.showLookupPopup();
                    return true;
                }
            }

            if (pageView.getSelectionRects() == null) {
                setState(PagingState.SELECTION_WAIT);
                selection = PositionSelection.startAt(pageView, x, y);
                view.requestSelectionRender(view.getPages(), pageView);
            } else {
                selection = PositionSelection.selectWordAt(pageView, x, y);
                if (selection.isEmpty()) {
                    setState(PagingState.IDLE);
                } else {
                    setState(PagingState.SELECTION_WORDS);
                }
            }

            return true;
        }

        // Extends the active drag either word by word or character by character. In debug builds,
        // a MOVE outside those two states throws.
        if (action == GestureType.MOVE) {
            if (App.DEBUG)
                if (state != PagingState.SELECTION_WORDS && state != PagingState.SELECTION_CHARS)
                    throw new IllegalStateException();

            selectedPos = null;
            if (state == PagingState.SELECTION_WORDS) {
                selection = selection.extendWords(pageView, x, y);
            } else if (state == PagingState.SELECTION_CHARS) {
                selection = selection.extendChars(pageView, x, y, zoom);
            }

            return true;
        }

        // With an active selection, a new touch switches to character dragging only when
        // selectCharsAt returns a different object; the same object means the touch missed the
        // selection and the press is not used up.
        if (action == GestureType.FINGER_DOWN) {
            if (!selection.isEmpty()) {
                final PositionSelection newSel = selection.selectCharsAt(pageView, x, y);
                if (newSel != selection) {
                    selection = newSel;
                    setState(PagingState.SELECTION_CHARS);
                    return true;
                }
            }

            return false;
        }

        throw new IllegalStateException();
    }

    /**
     * Ignored unless the position has a non-empty prefix and suffix; the key has the form
     * prefix:suffix.
     */
    public void flashPosition(final BasePosition pos) {
        final String prefix = pos.getPrefix();
        final String suffix = pos.getSuffix();
        if (prefix == null || suffix == null || prefix.isEmpty() || suffix.isEmpty()) {
            return;
        }

        lock();
        flashAlpha = 128;
        posKey = prefix + ":" + suffix;
        unlock();
    }

    /**
     * Halts any fling where it is. AUTOSCROLL becomes SCROLL_STOP so the tap that stopped it is
     * swallowed: onSingleTapUp and onFling both treat SCROLL_STOP as used up.
     */
    public final void stopAutoScroll() {
        lock();
        scroller.forceFinished(true);
        if (state == PagingState.AUTOSCROLL) {
            setState(PagingState.SCROLL_STOP);
        }
        unlock();
    }

    /**
     * Neighbouring pages are decoded only below the zoom of the second tile level and never during
     * a JUMP. Subclasses may override this and isNextNear.
     */
    protected boolean isPrevNear(final float zoom) {
        if (state == PagingState.JUMP)
            return false;

        return zoom < TilesLevel.LEVELS[1].zoom;
    }

    /**
     * Debug-only assertion that the current thread holds the lock; when App.DEBUG is false it does
     * nothing.
     */
    protected final void checkThread() {
        if (App.DEBUG) {
            if (!lock.isHeldByCurrentThread()) {
                throw new IllegalStateException();
            }
        }
    }

    protected boolean isNextNear(final float zoom) {
        if (state == PagingState.JUMP)
            return false;

        return zoom < TilesLevel.LEVELS[1].zoom;
    }

    /**
     * States in which startDecoding queues mini pages of the visible and nearby pages instead of
     * recycling undecoded ones.
     */
    protected boolean isScrollingState() {
        return state == PagingState.SCROLL || state == PagingState.AUTOSCROLL
                || state == PagingState.TURN || state == PagingState.AUTOTURN
                || state == PagingState.SCALE || state == PagingState.JUMP;
    }

    /**
     * Returns false when the caller must not scroll: during a word or character drag, where the
     * move is passed on as a MOVE press, and during SCALE or AUTOTURN. A pending SELECTION_WAIT is
     * dropped to IDLE, so a drag before the selection rects arrive scrolls instead.
     */
    protected final boolean handleSelectionMove(final MotionEvent event) {
        checkThread();

        switch (state) {
            case SELECTION_WORDS:
            case SELECTION_CHARS: {
                final float x = event.getX();
                final float y = event.getY();
                handlePress(GestureType.MOVE, x, y);
                return false;
            }
            case SCALE:
            case AUTOTURN:
                return false;
            case SELECTION_WAIT: {
                setState(PagingState.IDLE);
                break;
            }
            default:
                break;
        }

        return true;
    }

    /**
     * Debug-only assertion of the current state.
     */
    protected final void checkState(final PagingState expected) {
        if (App.DEBUG) {
            if (state != expected) {
                throw new IllegalStateException();
            }
        }
    }

    /**
     * Clamps the target to viewWidth..scrollMaxX and viewHeight..scrollMaxY before starting the
     * scroll. Example: viewWidth 1080, scrollMaxX 3240, startX 3000 and distanceX 500 give a
     * target of 3500, so distanceX becomes 240 and the scroll ends at 3240.
     */
    protected final void scrollBy(final int startX, final int startY, int distanceX,
                                  int distanceY, final int duration) {
        checkThread();

        final int targetX = startX + distanceX;
        final int targetY = startY + distanceY;

        if (targetX >= viewWidth) {
            if (targetX > scrollMaxX) {
                distanceX = scrollMaxX - startX;
            }
        } else {
            distanceX = viewWidth - startX;
        }

        if (targetY >= viewHeight) {
            if (targetY > scrollMaxY) {
                distanceY = scrollMaxY - startY;
            }
        } else {
            distanceY = viewHeight - startY;
        }

        // computeScrollOffset right after starting makes a zero-duration scroll land at once, so
        // getScrollX and getScrollY return the new offset to the caller.
        scroller.startScroll(startX, startY, distanceX, distanceY, duration);
        scroller.computeScrollOffset();

        if (duration > 0) {
            setState(PagingState.AUTOSCROLL);
        }
    }

    protected final int getScrollX() {
        return scroller.getCurrX();
    }

    public void resume() {
        Gestures.reset();
    }

    protected final int getScrollY() {
        return scroller.getCurrY();
    }

    /**
     * Clearing during a word or character drag is reported through L.report, but the selection is
     * still cleared.
     */
    public void clearSelection() {
        lock();
        if (state == PagingState.SELECTION_WORDS || state == PagingState.SELECTION_CHARS) {
            L.report(new IllegalStateException(), true);
        }

        setState(PagingState.IDLE);
        selection = new PositionSelection();
        selectedPos = null;
        unlock();
        view.requestRender();
    }

    public void setPrefs(final ViewPrefs prefs) {
        this.prefs = prefs;
    }

    /**
     * Moves part into the coordinate space of rect and floors its right and bottom edges, then
     * clips the canvas to it as a side effect. Example: rect at (100, 50) and part (120, 60,
     * 330.7, 210.4) give (20, 10, 230, 160).
     */
    protected final RectF offsetRect(final RectF rect, final RectF part) {
        final RectF r = new RectF(part);
        r.offset(-rect.left, -rect.top);
        r.right = (float) Math.floor(r.right);
        r.bottom = (float) Math.floor(r.bottom);
        view.getCanvas().clipRect(r);
        return r;
    }

    public void setSpeechPosition(final SpeechPosition position) {
        if (App.DEBUG) L.debugFormat("PagesModeBase setPosSpeech old:%s, new:%s", this.speechPos, position);

        lock();
        speechPos = position;
        unlock();
    }

    /**
     * For every state other than IDLE, the current selection and selectedPos are published as
     * selection actions, so callers that change the selection after calling setState publish the
     * earlier one here.
     */
    protected void setState(final PagingState state) {
        if (App.DEBUG) {
            if (this.state != state) {
                log.verboseFormat("setState %s", state);
            }
        }

        this.state = state;

        if (state != PagingState.IDLE) {
            SelectionActions.update(bus, selection, selectedPos);
        }
    }

    /**
     * Converts a page-fraction position into a fraction of the cropped content area. Returns true
     * unchanged when neither crop mode is on. Example: crop left 0.1 and width 0.8 turn x 0.5 into
     * (0.5 - 0.1) / 0.8 = 0.5, and x 0.9 into 1.0.
     */
    public boolean adjustPosition(final Prefs p, final BasePosition position, final float scale) {
        if (!p.autoCrop && !p.smartCrop) {
            return true;
        }

        final RectF crop = PageCrop.findContentRect(view.getPageMetrics(position.page).content, scale, p.autoCrop);
        if (crop == null) {
            // With no content rect, y moves up by 0.2, clamped at 0 (NaN also becomes 0 through
            // the negated test), x resets to 0, and false is returned.
            final float y = position.y - 0.2F;
            position.y = !(y > 0.0F) ? 0.0F : y;
            position.x = 0.0F;
            return false;
        }

        position.x = (position.x - crop.left) / crop.width();
        position.y = (position.y - crop.top) / crop.height();
        return true;
    }

    /**
     * Per-frame decode scheduling for visible pages startIndex..endIndex. It applies finished
     * render events, recycles pages outside a keep window, manages mini pages, queues tiles of the
     * given level that meet the viewport, prefetches minis beyond the render range, and requests
     * missing overlay rects. Finished bitmaps are either handed to their page or released, so none
     * is left unowned.
     */
    protected void startDecoding(final PagingState pagingState, final RectF viewport, final PositionSelection sel, final int startIndex, final int endIndex, final TilesLevel level, final float zoom, final boolean scale, final int searchGen, final int dictGen, final SpeechPosition speechPos) {
        final Document pages = view.getPages();
        // Pages within three of the visible range keep their bitmaps. Example: visible 10..11 of
        // 100 pages gives a keep window of 7..14.
        final int keepStart = Math.max(0, startIndex - 3);
        final int keepEnd = Math.min(pages.count - 1, endIndex + 3);

        final List<TileRenderEvent> events = view.getEventsRendered();
        // Events from another document only release their bitmaps. Positions are applied before
        // the window test. In-window results reach their page, except stale ones: a page that is
        // no longer queued accepts a result only if it is still the page's main or mini object.
        for (final TileRenderEvent e : events) {
            if (e.document != pages) {
                JniBitmapCache.release(e.bitmaps);
                continue;
            }
            final PageView p = e.page.view;
            p.applyPositions(e.positions);

            if (!p.blank && p.index >= keepStart && p.index <= keepEnd) {
                if (!e.page.queued) {
                    final Page page = e.page;
                    if (page != p.main && page != p.mini) {
                        JniBitmapCache.release(e.bitmaps);
                        continue;
                    }
                    if (App.DEBUG)
                        L.debugFormat("startDecoding rendered page=%d", p.index);
                }
                e.page.onRendered(e);
                continue;
            }

            JniBitmapCache.release(e.bitmaps);
        }
        // Every event has been consumed or released, so the shared list is emptied for the next
        // frame.
        events.clear();

        final List<Page> miniList = new ArrayList<>();
        final List<Page> tileList = new ArrayList<>();
        final List<Page> prefetchList = new ArrayList<>();

        boolean prevNear = isPrevNear(zoom);
        boolean nextNear = isNextNear(zoom);
        final boolean scrolling = isScrollingState();
        boolean turning = prevNear || nextNear;

        // Range used to queue minis while scrolling: two extra pages on each side that counts as
        // near.
        final int nearStart = prevNear ? Math.max(0, startIndex - 2) : startIndex;
        final int nearEnd = nextNear ? Math.min(pages.count - 1, endIndex + 2) : endIndex;

        // Minis are queued for the visible pages, then the following ones, then the preceding ones
        // nearest-first. A mini is recycled once its main page is decoded, and queued at most once
        // otherwise.
        if (scrolling) {
            final List<PageView> prepareList = new ArrayList<>();
            for (int i = startIndex; i <= endIndex; i++) {
                prepareList.add(pages.views[i]);
            }
            for (int i = endIndex + 1; i <= nearEnd; i++) {
                prepareList.add(pages.views[i]);
            }
            for (int i = startIndex - 1; i >= nearStart; i--) {
                prepareList.add(pages.views[i]);
            }

            for (final PageView p : prepareList) {
                final Page main = p.main;
                final Page mini = p.mini;
                if (main.isDecoded()) {
                    mini.recycle();
                } else if (!mini.isDecoded() && !mini.queued) {
                    mini.queued = true;
                    miniList.add(mini);
                }
            }
        } else {
            // When not scrolling, an undecoded mini is dropped even if it was queued, while a
            // decoded mini is kept as a fallback until its main page decodes.
            for (int i = keepStart; i <= keepEnd; i++) {
                final PageView p = pages.views[i];
                if (p.main.isDecoded()) {
                    p.mini.recycle();
                } else if (!p.mini.isDecoded()) {
                    if (p.mini.queued && App.DEBUG)
                        L.debugFormat("startDecoding recycle mini page=%d", p.index);
                    p.mini.recycle();
                }
            }
        }

        final List<PageView> visibleList = new ArrayList<>();
        for (int i = startIndex; i <= endIndex; i++) {
            final PageView p = pages.views[i];
            // Neighbours are kept only while every visible page's main bitmap is decoded.
            if (turning && !p.main.isDecoded()) {
                turning = false;
            }
            visibleList.add(p);
        }
        // neighbours are decoded only after all visible pages are ready
        if (!turning) {
            prevNear = false;
            nextNear = false;
        }

        final int renderStart = prevNear ? Math.max(0, startIndex - 2) : startIndex;
        final int renderEnd = nextNear ? Math.min(pages.count - 1, endIndex + 2) : endIndex;

        // Blank pages and pages outside the keep window lose everything. Pages inside the window
        // but outside the render range lose their tiles, plus their main page when it is queued
        // but not yet decoded.
        for (final PageView p : pages.views) {
            if (!p.blank && p.index >= keepStart && p.index <= keepEnd) {
                if (p.index < renderStart || p.index > renderEnd) {
                    p.recycleTiles();
                    if (!p.main.isDecoded() && p.main.queued) {
                        if (App.DEBUG)
                            L.debugFormat("startDecoding recycle root page=%d", p.index);

                        p.main.recycle();
                    }
                }
            } else {
                p.recycleAll();
            }
        }

        // Neighbours are appended after the visible pages, so their tiles are processed too.
        if (turning) {
            for (int i = endIndex + 1; i <= renderEnd; i++) {
                visibleList.add(pages.views[i]);
            }
            for (int i = startIndex - 1; i >= renderStart; i--) {
                visibleList.add(pages.views[i]);
            }
        }

        for (final PageView p : visibleList) {
            if (p.blank) {
                continue;
            }
            if (App.DEBUG && !p.main.isDecoded() && !p.main.queued)
                L.debugFormat("startDecoding process page=%d", p.index);

            // When scaling, the finer levels below the current one are prepared as well.
            for (TilesLevel l = level.child; scale && l != null; l = l.child) {
                p.prepareLevel(l);
            }

            final Page[] array = p.tiles;
            final RectF bounds = p.getPageRect(zoom);

            final List<Page> nextTiles = new ArrayList<>();
            // For each tile of the level, a missing tile is created. When not turning, a tile off
            // the viewport is recycled; when turning, every tile is kept. A kept tile adds its
            // next chain to the fallback list, and it is queued if not yet decoded or queued, or
            // if scaling and it was last queued at a different zoom.
            for (int i = level.start; i < level.end; i++) {
                Page tile = array[i];
                if (tile == null) {
                    p.addTile(p.createPage(i, true));
                    tile = array[i];
                }

                if (!turning && !RectF.intersects(viewport, tile.getRect(zoom, bounds))) {
                    tile.recycle();
                } else {
                    for (Page next = tile.next; next != null; next = next.next) {
                        nextTiles.add(next);
                    }
                    if (!tile.isDecoded() && !tile.queued || scale && zoom != tile.lastZoom) {
                        tile.lastZoom = zoom;
                        tile.queued = true;
                        tileList.add(tile);
                    }
                }
            }

            // Decoded tiles below the level's range are recycled unless they are in a kept tile's
            // next chain. A chained tile with its own next survives only while some tile in the
            // span from its tileIndex, capped at Page.SPAN.length and the array length, is on
            // screen and not yet decoded.
            for (int i = 0; i < level.start; i++) {
                final Page page = array[i];
                if (page != null && page.isDecoded()) {
                    if (!nextTiles.contains(page)) {
                        page.recycle();
                    } else if (page.next != null) {
                        int index = page.tileIndex();
                        final int end = Math.min(array.length, Page.SPAN.length + index);
                        boolean recycle = true;
                        for (; index < end; index++) {
                            final Page nextPage = array[index];
                            if (nextPage != null && (!RectF.intersects(viewport, nextPage.getRect(zoom, bounds)) || nextPage.isDecoded())) {
                                continue;
                            }
                            recycle = false;
                            break;
                        }

                        if (recycle) {
                            page.recycle();
                        }
                    }
                }
            }
        }

        // Minis are prefetched up to getItemLimitSmall pages beyond the visible range. The near
        // checks get zoom 0, so here the current zoom has no effect. The lower side counts from
        // startIndex and the upper from renderEnd. Example: limit 3, visible 10..11 and renderEnd
        // 13 prefetch pages 7..9 and 14..16.
        final int prefetch = DeviceLimits.getItemLimitSmall();
        final int prefetchStart = isPrevNear(0.0F) ? Math.max(0, startIndex - prefetch) : startIndex;
        final int prefetchEnd = isNextNear(0.0F) ? Math.min(pages.count - 1, prefetch + renderEnd) : endIndex;

        for (int i = prefetchStart; i < startIndex; i++) {
            prefetchList.add(pages.views[i].mini);
        }

        for (int i = renderEnd + 1; i <= prefetchEnd; i++) {
            prefetchList.add(pages.views[i].mini);
        }

        view.submitTiles(pages, miniList, tileList, prefetchList, zoom);

        // Selection rects are requested one page around the visible range when either selection
        // end is visible, otherwise one page around the selection itself. Example: a selection
        // over pages 5..30 while 10..11 are visible has neither end visible, so pages 4..31 are
        // requested.
        if (sel.first.page != null && sel.last.page != null) {
            final int selFirst = sel.first.page.index;
            final int selLast = sel.last.page.index;
            final int selStart = Math.min(selFirst, selLast);
            final int selEnd = Math.max(selFirst, selLast);
            boolean visible = selStart >= startIndex && selStart <= endIndex;
            if (selEnd >= startIndex && selEnd <= endIndex) {
                visible = true;
            }

            final int lookupEnd = visible ? endIndex : selEnd;
            final int lookupStart = Math.max(0, (visible ? startIndex : selStart) - 1);
            final int le = Math.min(pages.count - 1, lookupEnd + 1);

            if (App.DEBUG)
                log.noticeFormat("selected: %d-%d, text: %d-%d, visible: %d-%d, render: %d-%d", selStart, selEnd, lookupStart, le, startIndex, endIndex, renderStart, renderEnd);

            for (int i = lookupStart; i <= le; i++) {
                final PageView p = pages.views[i];
                if (p.getSelectionRects() == null) {
                    view.requestSelectionRender(pages, p);
                }
            }
        }

        // Overlay requests for visible pages: search rects only for the current search generation,
        // dictionary data when the page's generation is stale or its image is missing, and
        // bookmark, context, citation and speech rects when needed but absent.
        for (int i = startIndex; i <= endIndex; i++) {
            final PageView p = pages.views[i];

            if (p.getSearchGen() == searchGen && p.getSearchRects() == null) {
                view.requestSearchRender(pages, p);
            }

            if (p.getDictGen() != dictGen) {
                if (App.DEBUG) {
                    L.warnFormat("PagesModeBase page:%d, pageDictGen:%d, dictGen:%d", p.index, p.getDictGen(), dictGen);
                }

                view.requestDictRender(pages, p);
            }

            if (p.needsDict() && p.getDictImage() == null) {
                view.requestDictRender(pages, p);
            }

            if (p.needsBookmarks() && p.getBookmarkRects() == null) {
                view.requestBookmarkRender(pages, p);
            }

            if (p.needsContext() && p.getContextRects() == null) {
                view.requestContextRender(pages, p);
            }

            if (p.needsCitations() && p.getCitations() == null) {
                view.requestCitationRender(pages, p);
            }

            if (speechPos != null && p.getSpeechRects() == null) {
                view.requestSpeechRender(pages, p);
            }
        }
    }

    /**
     * Notes use their anchor's key, other positions their own key; an empty key leaves lookupText
     * unchanged.
     */
    public void setLookupText(final BasePosition position) {
        final String key;
        if (position instanceof NotePosition)
            key = ((NotePosition) position).anchor.toKey();
        else
            key = position.getKey();

        if (key.isEmpty()) return;

        lock();
        lookupText = key;
        unlock();
    }

    /**
     * Position highlights and the note icon are skipped in lookup mode and when gestures are
     * skipped.
     */
    protected void drawPageOverlays(final PageView p, final RectF viewport, final String selectedXPath, final int bookmarkColor) {
        if (Prefs.get().dictLookupMode || skipGestures) {
            return;
        }

        drawPositionHighlights(p, viewport, selectedXPath, bookmarkColor);
        drawPageIcon(p, viewport);
    }

    /**
     * Stops decoding outside first..last, widened by two pages on each near side. Pages outside
     * the range, and all blank pages, are fully recycled; inside it, only tiles that are queued
     * but not yet decoded are cancelled, so finished bitmaps stay.
     */
    protected void stopDecoding(final Document pages, int first, int last, final float zoom) {
        final boolean prev = isPrevNear(zoom);
        final boolean next = isNextNear(zoom);

        if (prev) {
            first = Math.max(0, first - 2);
        }
        if (next) {
            last = Math.min(pages.count - 1, last + 2);
        }

        for (final PageView p : pages.views) {
            if (p.blank || p.index < first || p.index > last) {
                p.recycleAll();
            }
        }

        for (int i = first; i <= last; i++) {
            if (i < 0 || i >= pages.count) continue;

            final PageView p = pages.views[i];
            for (final Page page : p.tiles) {
                if (page != null && page.queued && !page.isDecoded()) {
                    if (App.DEBUG)
                        L.debugFormat("stopDecoding page=%d tile=%d", p.index, page.index);
                    page.recycle();
                }
            }
        }
    }

    /**
     * The note icon's right edge sits on the viewport's right edge, 10 pixels above its top.
     */
    protected void drawPageIcon(final PageView p, final RectF viewport) {
        if (Prefs.get().dictLookupMode)
            return;

        if (!p.hasNoteIcon()) return;

        final GlCanvas canvas = view.getCanvas();
        final GuiTexture i = view.getGuiTextures().getNoteIcon();
        canvas.drawTexture(i, (int) viewport.right - i.getWidth(), (int) viewport.top - 10, i.getWidth(), i.getHeight());
    }

    public void clearLookupText() {
        lock();
        lookupText = null;
        unlock();
    }

    /**
     * Any running fling is stopped before the new finger-down is given to the selection logic.
     */
    @Override
    public boolean onDown(final MotionEvent e) {
        if (App.DEBUG)
            log.trace("onDown");

        lock();
        stopAutoScroll();

        final float x = e.getX();
        final float y = e.getY();
        handlePress(GestureType.FINGER_DOWN, x, y);

        unlock();
        return true;
    }

    /**
     * A fling is ignored while a selection drag, a pinch or an automatic page turn owns the
     * gesture, during a brightness swipe, after a long press, and right after a fling was stopped.
     */
    @Override
    public boolean onFling(final MotionEvent e1, final MotionEvent e2, float velocityX, float velocityY) {
        lock();

        if (!handleSelectionMove(e2)) {
            unlock();
            return true;
        }

        if (state == PagingState.BRIGHTNESS_SWIPE) {
            unlock();
            return true;
        }

        if (state == PagingState.LONG_PRESS || state == PagingState.SCROLL_STOP) {
            unlock();
            return true;
        }

        activity.setHold(true);
        activity.resetUi();

        prepareScroll();

        if (fastFling) {
            final int targetY = velocityY > 0 ? viewHeight : scrollMaxY;
            final int deltaY = targetY - getScrollY();
            final int duration = Math.round(Dimens.pxToDp(Math.abs(deltaY)) * 1000.0F / 200.0F);
            scrollBy(getScrollX(), getScrollY(), getScrollX(), deltaY, duration);
            unlock();
            return true;
        }

        // With lockX, horizontal velocity is dropped so the fling moves only vertically.
        if (prefs.lockX) {
            velocityX = 0;
        }

        // Velocities are negated because the scroll offset moves opposite to the finger: an upward
        // fling (negative velocityY) increases scroll Y. The bounds are the same ones scrollBy
        // clamps to.
        scroller.fling(getScrollX(), getScrollY(), -(int) velocityX, -(int) velocityY,
                viewWidth, scrollMaxX, viewHeight, scrollMaxY);

        scroller.computeScrollOffset();
        setState(PagingState.AUTOSCROLL);
        unlock();

        return true;
    }

    /**
     * Ignored during a character drag, so holding a finger still while dragging does not start a
     * new selection.
     */
    @Override
    public void onLongPress(final MotionEvent e) {
        lock();
        if (App.DEBUG)
            log.trace("onLongPress");
        if (state != PagingState.SELECTION_CHARS) {
            handlePress(GestureType.LONG_PRESS, e.getX(), e.getY());
        }
        unlock();

        view.requestRender();
    }

    /**
     * Zooms around the pinch focus so the point under the fingers stays put. The new offset is
     * (scroll + focus) * ratio - focus; example: scroll 1080, focus 540, zoom 1 to 2 gives (1080 +
     * 540) * 2 - 540 = 2700. prepareScroll runs after zoom changes and before the offset is read.
     */
    @Override
    public boolean onScale(final ScaleGestureDetector detector) {
        if (!scaleEnabled) throw new IllegalStateException();

        lock();
        checkState(PagingState.SCALE);

        final float oldZoom = zoom;
        final float newZoom = MathUtils.clamp(detector.getScaleFactor() * oldZoom, 1, 8);

        if (newZoom != oldZoom) {
            zoom = newZoom;
            prepareScroll();

            final float ratio = newZoom / oldZoom;
            final float fx = detector.getFocusX();
            final float fy = detector.getFocusY();

            final int x = (int) ((getScrollX() + fx) * ratio - fx);
            final int y = (int) ((getScrollY() + fy) * ratio - fy);

            if (App.DEBUG)
                log.traceFormat("onScale: zoom: [%f]; fx-fy: [%f][%f]; x-y: [%d][%d]; scroll: [%d][%d]",
                        zoom, fx, fy, x, y, scrollMaxX, scrollMaxY);

            // With start (0, 0), the distances act as absolute targets, which scrollBy still
            // clamps.
            scrollBy(0, 0, x, y, 0);

            // Selection rectangles are rebuilt for the new zoom, so handles follow the text.
            selection = selection.withZoom(zoom);
        }

        unlock();
        return true;
    }

    @Override
    public boolean onScaleBegin(final ScaleGestureDetector detector) {
        if (!scaleEnabled) throw new IllegalStateException();

        lock();

        boolean start = true;

        // A pinch is refused during an automatic page turn or a selection drag. Returning false
        // tells ScaleGestureDetector to ignore the rest of that gesture.
        if (state == PagingState.TURN && !scaleEnabled || state == PagingState.AUTOTURN
                || state == PagingState.SELECTION_WORDS
                || state == PagingState.SELECTION_CHARS) {
            start = false;
        } else {
            setState(PagingState.SCALE);
            activity.setHold(true);
            activity.resetUi();
        }

        if (App.DEBUG)
            log.traceFormat("onScaleBegin: %s %b", state, start);

        unlock();

        return start;
    }

    /**
     * Ends a pinch: the zoom is stored, and scaleEnded frees horizontal panning for the rest of
     * the touch. The view is notified after the lock is released.
     */
    @Override
    public void onScaleEnd(final ScaleGestureDetector detector) {
        if (!scaleEnabled) throw new IllegalStateException();

        lock();
        checkState(PagingState.SCALE);
        setState(PagingState.IDLE);
        savedZoom = zoom;
        scaleEnded = true;
        unlock();
        view.onZoomFinished();
    }

    /**
     * Drag scrolling. The brightness test uses e1, the down event, so the edge strip is judged by
     * where the finger first landed. Distances are old minus new, so moving the finger up or left
     * increases the scroll offset.
     */
    @Override
    public boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float distanceX,
                            final float distanceY) {
        lock();

        if (!handleSelectionMove(e2)) {
            unlock();
            return true;
        }

        if (onBrightnessScroll(e1, distanceX, distanceY)) {
            unlock();
            return true;
        }

        if (state == PagingState.LONG_PRESS) {
            unlock();
            return true;
        }

        setState(PagingState.SCROLL);
        activity.setHold(true);
        activity.resetUi();

        // lockX blocks horizontal movement except after a pinch in the same touch.
        float dx = prefs.lockX && !scaleEnded ? 0 : distanceX;

        prepareScroll();
        scrollBy(getScrollX(), getScrollY(), (int) dx, (int) distanceY, 0);
        unlock();
        return true;
    }

    /**
     * Gesture callback that lets handlePress prepare rects before the gesture type is known.
     */
    @Override
    public void onShowPress(final MotionEvent e) {
        if (App.DEBUG)
            log.trace("onShowPress");
        lock();
        handlePress(GestureType.BEGIN_PRESS, e.getX(), e.getY());
        unlock();
    }

    /**
     * Tap handling order: first swallow the tap after a long press or a stopped fling, ignore it
     * during a selection drag, and give speech-control zones priority while speaking. Then try
     * on-page targets through handlePress, then clear an existing selection, and only after that
     * use the surface tap zones.
     */
    @Override
    public boolean onSingleTapUp(final MotionEvent event) {
        if (App.DEBUG)
            log.trace("onSingleTapUp " + state);

        lock();

        if (state == PagingState.LONG_PRESS || state == PagingState.SCROLL_STOP) {
            setState(PagingState.IDLE);
            unlock();
            return true;
        }

        if (state == PagingState.SELECTION_WORDS || state == PagingState.SELECTION_CHARS) {
            if (App.DEBUG)
                log.trace("onSingleTapUp " + state);
            unlock();
            return true;
        }

        if (speechPos != null && activity.isSpeaking()) {
            int actionSpeech = findActionId(GestureType.SINGLE_PRESS, event, getSurfaceSize());
            // While speaking, taps in the zones mapped to R.id.d9 or R.id.co go straight to their
            // menu action, before any on-page target is tried.
            if (actionSpeech == R.id.d9 || actionSpeech == R.id.co) {
                activity.onMenuAction(actionSpeech);
                unlock();
                return true;
            }
        }

        final float x = event.getX();
        final float y = event.getY();

        if (handlePress(GestureType.SINGLE_PRESS, x, y)) {
            unlock();
            return true;
        }

        // A tap that hits nothing on the page only clears the selection; it does not also turn the
        // page.
        if (!selection.isEmpty()) {
            setState(PagingState.IDLE);
            selection = new PositionSelection();
            selectedPos = null;
            SelectionActions.clear(bus);
            activity.resetUi();

            unlock();
            return true;
        }

        activity.setHold(true);
        // R.id.fm opens settings even in lookup mode. R.id.eb and R.id.ea turn the page via
        // setPageTurn(false) and setPageTurn(true), and any other id goes to the menu.
        int id = findActionId(GestureType.SINGLE_PRESS, event, getSurfaceSize());
        if (id == R.id.fm) {
            activity.showSettings();
        } else if (!Prefs.get().dictLookupMode) {
            if (id == R.id.eb) {
                setPageTurn(false);
            } else if (id == R.id.ea) {
                setPageTurn(true);
            } else {
                activity.onMenuAction(id);
            }
        }

        activity.resetUi();
        unlock();
        return true;
    }

    /**
     * Fills the rects whose XPath equals selectedXPath; a non-positive color or a null XPath draws
     * nothing.
     */
    protected void drawPositionHighlights(final PageView p, final RectF viewport, final String selectedXPath, final int bookmarkColor) {
        if (Prefs.get().dictLookupMode) {
            return;
        }

        if (!p.needsPositions()) return;

        if (bookmarkColor <= 0 || selectedXPath == null) return;

        final List<PagePositionRect> list = p.getPositionRects();
        if (list == null || list.size() == 0) return;

        // bookmarkColor is used as the alpha channel of the highlight
        final String c = Integer.toHexString(bookmarkColor);
        // Example: bookmarkColor 0x60 gives "60" and the color #601eabdf; bookmarkColor 10 gives
        // "a", padded to "0a", and the color #0a1eabdf.
        final int highlightColor = Color.parseColor("#" + (bookmarkColor < 16 ? "0" + c : c) + "1eabdf");
        for (final PagePositionRect rect : list) {
            if (!selectedXPath.equals(rect.xPath)) continue;

            final RectF highlight = RectMapper.toView(rect, viewport);
            view.getCanvas().fillRect(highlight, highlightColor);
        }
    }

    protected final void unlock() {
        lock.unlock();
    }

    /**
     * Fills every citation rect with its highlight color and then draws the citation icons. The
     * color is looked up again only when citationId differs from the previous rect's, so runs of
     * rects from one citation reuse it.
     */
    protected void drawCitationRects(final PageView p, final RectF viewport, final String selectedXPath) {
        if (Prefs.get().dictLookupMode || skipGestures) {
            return;
        }

        if (!p.needsCitations()) {
            return;
        }

        final List<PageCitationRect> rects = p.getCitations();

        if (rects == null || rects.size() == 0) {
            return;
        }

        final GlCanvas canvas = view.getCanvas();

        final boolean night = isNightMode();
        Highlights last = null;
        int c = 0x60A0A0A0;

        for (final PageCitationRect rect : rects) {
            final RectF highlight = RectMapper.toView(rect, viewport);
            if (App.DEBUG)
                L.debugFormat("PagesModeBase drawCitationRects rect=%s", highlight);

            if (last == null || rect.citationId != last.id) {
                last = Highlights.byId(rect.citationId);
                c = night ? last.nightColor : last.dayColor;
            }

            canvas.fillRect(highlight, c);
        }

        // Each cite bookmark gets one icon, at the first rect whose XPath equals its key; the
        // texture from getCiteIconSelected is used when the key contains selectedXPath.
        if (!p.hasCiteIcon()) return;

        final GuiTexture citeDay = view.getGuiTextures().getCiteIcon();
        final GuiTexture citeNight = view.getGuiTextures().getCiteIconSelected();

        for (final BookPosition ct : p.getCiteBookmarks()) {
            final String key = ct.getKey();
            for (final PageCitationRect rect : rects) {
                if (!key.equals(rect.xPath)) {
                    continue;
                }

                final RectF r = RectMapper.toView(rect, viewport);
                // The icon is shifted up and left by 1/2.5 of its size, and further left for a
                // zero-width rect. Example: a 40px icon gives dx 16; rect left 200 puts it at 184,
                // or at 200 - 24 = 176 when the rect has zero width.
                final float dx = citeDay.getWidth() / 2.5F;
                final float dy = citeDay.getHeight() / 2.5F;

                final int top = (int) (r.top - dy);
                final int left = r.right == r.left ? (int) (r.left - dx * 1.5) : (int) (r.left - dx);

                if (selectedXPath != null && key.contains(selectedXPath))
                    canvas.drawTexture(citeNight, left, top, citeNight.getWidth(), citeNight.getHeight());
                else
                    canvas.drawTexture(citeDay, left, top, citeDay.getWidth(), citeDay.getHeight());

                break;
            }
        }
    }

    /**
     * Draws dictionary marks only for the current dictionary generation. Each match is underlined
     * when it lies inside its context, dashed otherwise, and matches that are notes also get a
     * wave drawn last, on top.
     */
    protected void drawDictionaryRects(final PageView pageView, final RectF viewport,
                                       final int dictGen, final String selectedXPath) {
        if (pageView.getDictGen() != dictGen) {
            return;
        }

        if (Prefs.get().dictLookupMode || skipGestures) {
            return;
        }

        if (!pageView.needsDict()) {
            return;
        }

        final List<DictionaryRects> list = pageView.getDictRects();

        if (list == null || list.size() == 0) {
            if (debugDictionary) {
                if (list == null)
                    L.error("PagesModeBase drawDictionary rects == null");
                else
                    L.warnFormat("PagesModeBase drawDictionary rects.size: %d", list.size());
            }
            return;
        }

        if (debugDictionary)
            L.infoFormat("PagesModeBase drawDictionary DictionaryRects size: %d", list.size());

        final GlCanvas canvas = view.getCanvas();

        Paint dash1 = new Paint();
        dash1.setColor(Highlights.GRAY.getColor());

        // Stroke widths grow only above zoom 2. Example: zoom 4 gives strokeScale 2, so dash 6px,
        // wave 10px and the selected wave 30px.
        float strokeScale = Math.max(1f, zoom / 2);
        dash1.setStrokeWidth(3 * strokeScale);

        Paint wave1 = new Paint();
        wave1.setColor(0xFF4285F4);
        wave1.setStrokeWidth(5 * strokeScale);

        Paint wave2 = new Paint();
        wave2.setColor(Color.parseColor("#00ffff"));
        wave2.setStrokeWidth(strokeScale * 15);

        List<PageBookmarkRect> contextRects = pageView.getContextRects();
        if (debugDictionary) {
            if (pageView.needsContext() && pageView.getContextRects() == null) {
                L.error("PagesModeBase drawDictionary contextRects == null");
            }
            if (contextRects != null) {
                L.debugFormat("PagesModeBase drawDictionary contextRects.size: %d", contextRects.size());
                for (final PageBookmarkRect c : contextRects) {
                    canvas.outlineRect(RectMapper.toView(c, viewport), Color.argb(128, 255, 160, 0));
                }
            }
        }
        List<Pair<DictionaryRects, List<RectF>>> notes = new ArrayList<>();
        List<Pair<DictionaryRects, List<RectF>>> dashed = new ArrayList<>();
        List<Pair<DictionaryRects, List<RectF>>> underlined = new ArrayList<>();

        for (final DictionaryRects rects : list) {
            final List<RectF> mapped = new ArrayList<>();
            for (final PageDictionaryRect r : rects) {
                if (debugDictionary)
                    L.debugFormat("PagesModeBase drawDictionary rect: %s", r);
                mapped.add(RectMapper.toView(r, viewport));
            }

            final Pair<DictionaryRects, List<RectF>> pair = new Pair<>(rects, mapped);

            if (rects.position.isNote()) {
                notes.add(pair);
            }

            // Only the centre of a match's first rect decides whether it counts as inside a
            // context.
            if (dictContextContains(contextRects, rects.get(0))) {
                underlined.add(pair);
            } else {
                dashed.add(pair);
            }
        }

        if (debugDictionary)
            L.debugFormat("PagesModeBase drawDictionary notes:%d, underlined:%d, dashed:%d", notes.size(), underlined.size(), dashed.size());

        for (final Pair<DictionaryRects, List<RectF>> pair : underlined) {
            dash1.setColor(Highlights.colorOf(pair.first.position.color));

            if (debugDictionary) {
                L.infoFormat("PagesModeBase drawDictionary underlined [%s], vert:%b, rtl:%b", pair.first.word, pair.first.isVertical(), pair.first.isRtl());

                for (final RectF r : pair.second) {
                    L.debugFormat("PagesModeBase drawDictionary rect: %s", r);
                }
            }

            if (pair.first.isVertical()) {
                DictPainter.drawUnderlineVertical(canvas, pair.second, dash1);
            } else {
                DictPainter.drawUnderline(canvas, pair.second, dash1);
            }
        }

        for (final Pair<DictionaryRects, List<RectF>> pair : dashed) {
            dash1.setColor(Highlights.colorOf(pair.first.position.color));
            if (debugDictionary)
                L.infoFormat("PagesModeBase drawDictionary dashed [%s], vert:%b, rtl:%b", pair.first.word, pair.first.isVertical(), pair.first.isRtl());

            if (pair.first.isVertical()) {
                DictPainter.drawDashedVertical(canvas, pair.first.word.length(), pair.second, dash1);
            } else {
                DictPainter.drawDashed(canvas, pair.first.word.length(), pair.second, dash1);
            }
        }

        for (final Pair<DictionaryRects, List<RectF>> pair : notes) {
            Paint paint;

            // The note whose key equals selectedXPath gets the wider cyan paint.
            if (selectedXPath != null && selectedXPath.equals(pair.first.position.toKey())) {
                paint = wave2;
            } else {
                paint = wave1;
            }

            if (pair.first.isVertical()) {
                DictPainter.drawWaveVertical(canvas, pair.first.word.length(), pair.second, paint);
            } else if (pair.first.isRtl()) {
                DictPainter.drawDouble(canvas, pair.first.word.length(), pair.second, paint);
            } else {
                DictPainter.drawWave(canvas, pair.first.word.length(), pair.second, paint);
            }
        }
    }

    /**
     * Writes the new page, offsets and zoom into the position, and drops its xPath whenever the
     * page number changes. If notify is set, it posts a sticky PositionChangedEvent carrying the
     * matching top-level TOC indices; onStopRead later reads this sticky event.
     */
    protected final void updatePosition(final BasePosition position, final int page, final int lastPage, final float x, final float y, final float zoom, final boolean notify) {
        final int count = view.getPages().count;
        final int oldPage = position.page;
        position.count = count;
        position.x = x;
        position.y = y;
        position.zoom = zoom;
        position.page = page;
        position.progress = Document.progress(count, page);
        if (oldPage != position.page && position.xPath != null) {
            if (App.DEBUG) {
                log.warning("updatePosition unset pos.xPath");
            }
            position.xPath = null;
        }

        if (!notify) {
            return;
        }

        final List<TocEntry> toc = view.getToc();
        if (toc.isEmpty()) {
            bus.postSticky(new PositionChangedEvent(position.progress, count, page, lastPage, Collections.emptyList()));
            return;
        }

        // top level toc entries for the current page, or the nearest one before it
        final List<Integer> tocIndices = new ArrayList<>();
        // Scans from the end: every top-level entry on the page is collected; otherwise the
        // nearest one before it is taken. If all top-level entries come after the page, index 0 is
        // reported. Example: top-level entries 0 (page 1), 3 (page 5), 7 (page 5), 9 (page 12)
        // give [7, 3] for page 5, [7] for page 8 and [0] for page 0.
        for (int i = toc.size() - 1; i >= 0; i--) {
            final TocEntry entry = toc.get(i);
            if (entry.parent == null) {
                if (entry.page == page) {
                    tocIndices.add(i);
                } else {
                    if (entry.page < page) {
                        if (tocIndices.size() == 0) {
                            tocIndices.add(i);
                        }
                        break;
                    }
                    if (i == 0 && tocIndices.size() == 0) {
                        tocIndices.add(i);
                    }
                }
            }
        }
        bus.postSticky(new PositionChangedEvent(position.progress, count, page, lastPage, tocIndices));
    }

    /**
     * Lays out the tap zones for the subclass's direction at the current surface size.
     */
    public void updateGestures() {
        Gestures.setLayout(getLayout(), getSurfaceSize());
    }

    /**
     * Paints one page slice at the given level. Blank pages become plain gray; otherwise the
     * background is filled first, and each tile in the viewport draws itself or a fallback.
     * Missing tiles are created here as well as in startDecoding.
     */
    protected final void drawTiles(final RectF viewport, final PageView pageView, final RectF bounds, final RectF slice, final TilesLevel level, final float zoom) {
        final GlCanvas canvas = view.getCanvas();
        if (pageView.blank) {
            canvas.fillRect(slice, Color.GRAY);
            return;
        }

        canvas.fillRect(slice, view.getColorMode().backgroundColor);
        final Page[] tiles = pageView.tiles;
        boolean drawn = false;
        for (int i = level.start; i < level.end; i++) {
            if (tiles[i] == null) {
                pageView.addTile(pageView.createPage(i, true));
            }
            final Page tile = tiles[i];
            final RectF rect = tile.getRect(zoom, bounds);
            if (!RectF.intersects(viewport, rect)) {
                continue;
            }

            if (tile.draw(canvas, viewport, rect, rect)) {
                drawn = true;
                continue;
            }

            // fall back to a coarser level, then to the mini page, then to finer tiles
            boolean nextDrawn = false;
            for (Page next = tile.next; next != null; next = next.next) {
                if (next.draw(canvas, viewport, next.getRect(zoom, bounds), rect)) {
                    drawn = true;
                    nextDrawn = true;
                    break;
                }
            }
            if (nextDrawn) {
                continue;
            }

            final RectF miniRect = pageView.mini.getRect(zoom, bounds);
            if (pageView.mini.draw(canvas, viewport, miniRect, rect)) {
                drawn = true;
                continue;
            }

            // Finer tiles are tried only for tiles below the page's tile limit, across the span
            // from tileIndex capped at Page.SPAN.length.
            int index = tile.tileIndex();
            if (index >= pageView.getTileLimit()) {
                continue;
            }
            final int end = Math.min(tiles.length, Page.SPAN.length + index);
            for (; index < end; index++) {
                final Page child = tiles[index];
                if (child != null && child.draw(canvas, viewport, child.getRect(zoom, bounds), rect)) {
                    drawn = true;
                }
            }
        }

        if (App.DEBUG) {
            DebugTiles.check(pageView, fixedFlag, drawn);
        }
    }

    /**
     * Rects from an older search generation are skipped; hits inside the current search position
     * use the green fill, others the second color.
     */
    protected void drawSearchRects(final PageView pageView, final RectF viewport, final int searchGen, final PositionRange searchPos) {
        if (pageView.getSearchGen() != searchGen)
            return;

        final List<PageSearchRect> list = pageView.getSearchRects();
        if (list == null) return;

        final GlCanvas canvas = view.getCanvas();
        for (final PageSearchRect rect : list) {
            final RectF r = RectMapper.toView(rect, viewport);

            if (searchPos != null && searchPos.containsXPath(rect.xPath)) {
                canvas.fillRect(r, 0x6000FF00);
            } else {
                canvas.fillRect(r, 0x60D1B34F);
            }
        }
    }

    /**
     * Publishes the selection actions only when the selection reports none for the current state.
     */
    protected void refreshSelectionActions() {
        checkThread();
        if (!selection.hasActionsFor(state)) {
            SelectionActions.update(bus, selection, selectedPos);
        }
    }

    /**
     * In debug builds, first draws speech segment markers for this page: a start line at each new
     * xPath, an end line at the end of the previous run, an underline for type 21 positions and a
     * fill for type 22. After that, the speech crop is shaded and the current speech position
     * filled in all builds.
     */
    protected void drawSpeechRects(final PageView pageView, final RectF viewport, final SpeechPosition position) {
        if (App.DEBUG) {
            final GlCanvas canvas = view.getCanvas();
            final Document pages = view.getPages();

            // Skips a page view that is no longer the one stored at its index in the current
            // document.
            if (pageView.index >= pages.count || pages.views[pageView.index] != pageView) {
                return;
            }

            final List<PageSpeechRect> list = pageView.getSpeechRects();
            final List<SpeechPosition> listPos = pageView.getSpeechPositions();

            final Set<String> sentences = new HashSet<>();
            final Set<String> paragraphs = new HashSet<>();

            if (listPos != null && !listPos.isEmpty()) {
                for (final SpeechPosition sp : listPos) {
                    if (sp.type == 21)
                        sentences.add(sp.getKey());
                    if (sp.type == 22)
                        paragraphs.add(sp.getKey());
                }
            }

            if (list != null && !list.isEmpty()) {
                final Paint startPaint = new Paint();
                startPaint.setColor(0xFF00B900);
                startPaint.setStrokeWidth(5.0F);

                final Paint endPaint = new Paint();
                endPaint.setColor(0xFFA136FE);
                endPaint.setStrokeWidth(5.0F);

                final Paint sentencePaint = new Paint();
                sentencePaint.setColor(0xFF1EABDF);
                sentencePaint.setStrokeWidth(5.0F);

                String xpath;
                final List<PageSpeechRect> prevRects;
                // Seeds xpath with the last speech rect of the previous page, so a run that
                // continues across the page break gets no start marker here. When there is none,
                // the isEmpty branch opens a run at the first rect.
                if (pageView.index > 0 && (prevRects = pages.views[pageView.index - 1].getSpeechRects()) != null && prevRects.size() > 0) {
                    xpath = prevRects.get(prevRects.size() - 1).xPath;
                } else {
                    xpath = "";
                }

                RectF current = null;
                RectF previous = null;
                for (final PageSpeechRect rect : list) {
                    current = RectMapper.toView(rect, viewport);
                    if (xpath.isEmpty()) {
                        xpath = rect.xPath;
                        canvas.drawLine(current.left, current.bottom, current.left, current.top, startPaint);
                    }
                    if (!xpath.equals(rect.xPath)) {
                        if (previous != null) {
                            canvas.drawLine(previous.right, previous.bottom, previous.right, previous.top, endPaint);
                        }
                        canvas.drawLine(current.left, current.bottom, current.left, current.top, startPaint);
                        xpath = rect.xPath;
                    }
                    if (sentences.contains(rect.xPath)) {
                        canvas.drawLine(current.left, current.bottom, current.right, current.bottom, sentencePaint);
                    }
                    if (paragraphs.contains(rect.xPath)) {
                        canvas.fillRect(current, 0x60DF6F1E);
                    }
                    previous = current;
                }

                final String nextXPath;
                final List<PageSpeechRect> nextRects;
                if (pageView.index < pages.count - 1 && (nextRects = pages.views[pageView.index + 1].getSpeechRects()) != null && nextRects.size() > 0) {
                    nextXPath = nextRects.get(0).xPath;
                } else {
                    nextXPath = "";
                }

                // The closing marker on the last rect is drawn only when the next page's first
                // speech rect starts a different xPath.
                if (!nextXPath.equals(xpath)) {
                    canvas.drawLine(current.right, current.bottom, current.right, current.top, endPaint);
                }
            } else if (list != null) {
                L.warnFormat("PagesModeBase drawSpeech page:%d, speechRects.isEmpty()", pageView.index);
            }
        }

        if (position == null) {
            if (App.DEBUG)
                L.debug("PagesModeBase drawSpeech position == null");
            return;
        }

        // Shades the page above crop.top and below crop.bottom within the crop's horizontal span,
        // leaving the spoken block unshaded.
        final RectF crop = pageView.getSpeechCrop();
        if (crop != null) {
            if (App.DEBUG)
                L.debugFormat("PagesModeBase drawSpeech page:%d, crop:%s", pageView.index, crop);
            final GlCanvas canvas = view.getCanvas();
            final RectF cropL = new RectF(crop.left, 0, crop.right, crop.top);
            final RectF cropR = new RectF(crop.left, crop.bottom, crop.right, 1);

            final RectF rl = RectMapper.toView(cropL, viewport);
            final RectF rr = RectMapper.toView(cropR, viewport);

            canvas.fillRect(rl, 0x40A0A0A0);
            canvas.fillRect(rr, 0x40A0A0A0);
        } else if (App.DEBUG) {
            L.warnFormat("PagesModeBase drawSpeech page:%d, crop:%s", pageView.index, crop);
        }

        final List<PagePositionRect> list = position.getRects(pageView);

        if (list == null) {
            if (App.DEBUG)
                L.debug("PagesModeBase drawSpeech rects == null");
            return;
        }

        final GlCanvas canvas = view.getCanvas();

        for (final PagePositionRect rect : list) {
            canvas.fillRect(RectMapper.toView(rect, viewport), 0x60D1B34F);
        }
    }

    /**
     * Decides where the selection action bar is anchored. It first tries the start of the
     * selection if its first rect is fully inside the viewport, then the end rect. If the
     * selection covers the whole visible range, the bar is shown without an anchor; if the
     * selection is off screen, only the actions are updated.
     */
    protected void updateSelectionActions(final PagingState pagingState, final RectF viewport, final PositionSelection selection, final CitationPosition position, final int startIndex, final int endIndex, final float zoom) {
        if (!selection.hasActionsFor(pagingState)) return;

        final PositionSelection.Anchor anchor1 = selection.last.isReversed() ? selection.last : selection.first;

        if (anchor1.page.index > endIndex) {
            return;
        }

        final PositionSelection.Anchor anchor2 = selection.last.isForward() ? selection.last : selection.first;
        if (anchor2.page.index < startIndex) {
            return;
        }

        final PageView page1 = anchor1.page;
        if (page1.index >= startIndex) {
            final SelectionRange list = selection.ranges.get(page1);
            final PageTextRect last = list.get(0);
            final RectF hitCheck = mapRect(viewport, page1, last, zoom);

            // Strict bounds: a rect touching the viewport's top or left edge counts as not
            // visible.
            final boolean horizontal = hitCheck.left > 0 && hitCheck.left < viewport.width();
            final boolean vertical = hitCheck.top > 0 && hitCheck.bottom < viewport.height();

            if (App.DEBUG) {
                final RectF bounds = page1.getPageRect(zoom);
                log.noticeFormat("updateSelectionActions bounds: %s, hitCheck: %s, viewport: %s, hor: %b, ver:%b", bounds, hitCheck, viewport, horizontal, vertical);
            }

            if (horizontal && vertical) {
                final float top = hitCheck.top;
                final float bottom = hitCheck.bottom;
                float centerX = hitCheck.left;
                // For a selection spanning pages, the bar sits at the left edge of the first rect.
                if (page1 != anchor2.page) {
                    if (App.DEBUG)
                        log.info("updateSelectionActions visibleNormal 1");
                    SelectionActions.showNormal(bus, selection, position, centerX, top, bottom);
                    return;
                }

                // last rect of the first line of the selection
                PageTextRect match = last;
                // Walks the first rects while their right edges do not decrease, stopping at the
                // first wrap to the next line. Example: first rect left mapped at 100 and the
                // line's last right edge at 500 centre the bar at 300.
                for (int i = 0; i < list.size(); i++) {
                    final PageTextRect rect = list.get(i);
                    if (rect.right < match.right) {
                        break;
                    }
                    match = rect;
                }

                if (last != match) {
                    final RectF mappedLast = mapRect(viewport, page1, match, zoom);
                    centerX = hitCheck.left + (mappedLast.right - hitCheck.left) / 2.0F;
                }

                if (App.DEBUG)
                    log.info("updateSelectionActions visibleNormal 2");
                SelectionActions.showNormal(bus, selection, position, centerX, top, bottom);
                return;
            }
        }

        final PageView page2 = anchor2.page;
        if (page2.index <= endIndex) {
            final SelectionRange list = selection.ranges.get(page2);
            // At the end of the selection, the bar is anchored at the right edge of the last rect.
            final PageTextRect last = list.get(list.size() - 1);
            final RectF rect = mapRect(viewport, page2, last, zoom);

            final boolean horizontal = rect.left > 0 && rect.left < viewport.width();
            final boolean vertical = rect.top > 0 && rect.bottom < viewport.height();

            if (horizontal && vertical) {
                final float top = rect.top;
                final float bottom = rect.bottom;
                final float centerX = rect.right;
                if (App.DEBUG)
                    log.info("updateSelectionActions visibleNormal 3");
                SelectionActions.showNormal(bus, selection, position, centerX, top, bottom);
                return;
            }
        }

        // Neither end is usable but the selection spans every visible page, so the actions appear
        // without an anchor.
        if (anchor1.page.index <= startIndex && anchor2.page.index >= endIndex) {
            if (App.DEBUG)
                log.info("updateSelectionActions visibleUnanchored");
            SelectionActions.showUnanchored(bus, selection, position);
            return;
        }

        if (App.DEBUG)
            log.info("updateSelectionActions invisible");
        SelectionActions.update(bus, selection, position);
    }

    /**
     * Zoom is read under the lock, but decoding is stopped outside it, over the pages from the
     * last sticky position event.
     */
    public void onStopRead(final Document pages) {
        if (App.DEBUG)
            L.debug("PagesModeBase stopRead");

        final PositionChangedEvent event = bus.getStickyEvent(PositionChangedEvent.class);
        if (event != null && pages != null) {
            lock();
            final float zoom = this.zoom;
            unlock();
            stopDecoding(pages, event.firstPage, event.lastPage, zoom);
        }
    }

    /**
     * Layout code from the global and view prefs, the surface size and whether spreads are
     * allowed.
     */
    public final int computeLayout() {
        return Prefs.layoutFor(Prefs.get(), prefs, getSurfaceSize(), spreadAllowed);
    }

    protected int getSurfaceHeight() {
        return view.getSize().height();
    }

    /**
     * One fixed highlight color regardless of position; subclasses may override it.
     */
    protected int getHighlightColor(final CitationPosition pos) {
        return 0x601EABDF;
    }

    public abstract boolean isPositionVisible(BasePosition position);

    public boolean isDictionaryAvailable() {
        return false;
    }

    public abstract void setPageTurn(boolean fluently);

    public abstract void onPageSizeChanged(PageSizeChangedEvent event, Size size);

    public abstract boolean containsPosition(Document root, BasePosition position);

    /**
     * Callers in this class hold the lock when calling it; the boolean tells whether the press was
     * used up.
     */
    protected abstract boolean handlePress(GestureType action, float x, float y);

    public abstract void drawBackground(GlCanvas canvas, Theme theme);

    public abstract void onPageDrawn(Document root, Size size, PageView pw);

    public abstract void openNote(BasePosition base, int type, PositionRange range, int step);

    /**
     * Called after any zoom change and before each scrollBy or fling, so subclasses can prepare
     * state that scrolling depends on.
     */
    protected abstract void prepareScroll();

    protected abstract int findActionId(GestureType action, MotionEvent event, Size sz);

    protected abstract PageDirection getLayout();
}
