/*
 * Lays out the document's pages in slots, tracks scrolling over them and draws each frame. layout
 * gives the slot offsets along the scroll axis, and pageRect places each page in content
 * coordinates. drawFrame intersects those rects with the viewport at the scroll offset to pick,
 * decode and draw the visible pages. A jump made before the surface is ready waits in pendingPage
 * for the next frame. The pages and surface rects drawn last are kept for presses and visibility
 * checks; the fields change under the base class's lock, which drawFrame, goToPage and setPageTurn
 * take.
 */
package org.velnerix.read.pagemode;

import android.graphics.RectF;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import org.velnerix.book.Book;
import org.velnerix.codec.position.BasePosition;
import org.velnerix.codec.position.PositionRange;
import org.velnerix.pref.ViewPrefs;
import org.velnerix.pref.h4.PageDirection;
import org.velnerix.pref.h4.Theme;
import org.velnerix.read.Document;
import org.velnerix.read.PageView;
import org.velnerix.read.ReadActivity;
import org.velnerix.read.TilesLevel;
import org.velnerix.read.gl.GlCanvas;
import org.velnerix.read.pagemode.Gestures.GestureType;
import org.velnerix.read.widget.ReadSurface;
import org.velnerix.render.events.PageSizeChangedEvent;

import cyrenor.android.utils.Dimens;
import cyrenor.android.utils.MathUtils;
import cyrenor.android.utils.Size;

/**
 * Pages turned side by side from left to right, one or two a screen (a spread) as computeLayout
 * says. It lays out the other modes too: a slot holds pagesPerSlot() pages; slots follow each other
 * horizontally, one screen each (right to left when offsets grow backward, isSwipeBack(1)), or
 * downwards as tall as their pages for the VERTICAL layout. Scroll offsets are the viewport's left
 * and top edges, so the scroll bounds start at 0. drawFrame runs each frame on the GL thread.
 */
public class PagesModeSpread extends PagesModeBase {
    /**
     * Duration in milliseconds of animated page turns and snaps.
     */
    private static final int TURN_MS = 250;
    /**
     * Space between the slots of a list: half above each slot's pages, half below.
     */
    private static final int GAP = Dimens.dpToPx(4);

    /**
     * Updated every frame by updatePosition; a new BasePosition is used when the book or its
     * position is null.
     */
    private final BasePosition position;
    /**
     * Parallel to shownRects: the pages drawn in the last frame, in drawing order, read by
     * handlePress.
     */
    private final List<PageView> shownPages = new ArrayList<>();
    private final List<RectF> shownRects = new ArrayList<>();
    /**
     * Index range drawn in the last frame; -1 before the first frame.
     */
    private int firstShown = -1;
    private int lastShown = -1;
    /**
     * Page to show on the next frame; -1 when none is waiting.
     */
    private int pendingPage;
    /**
     * Surface y of the page being drawn, set in drawFrame just before showPage.
     */
    protected int drawTop;
    private RectF drawnRect;
    /**
     * The selection whose actions were last updated, so updateSelectionActions runs once per
     * selection object.
     */
    private PositionSelection actionsFor;

    public PagesModeSpread(final ReadActivity activity, final ReadSurface view, final boolean scalable, final ViewPrefs prefs) {
        this(activity, view, scalable, true, prefs);
    }

    PagesModeSpread(final ReadActivity activity, final ReadSurface view, final boolean scalable, final boolean spreadAllowed, final ViewPrefs prefs) {
        super(activity, view, scalable, spreadAllowed, true, prefs);
        final Book book = activity.getBook();
        position = book != null && book.position != null ? book.position : new BasePosition();
        // Starts at the book's page, so the first frame scrolls there; a negative page becomes 0.
        pendingPage = Math.max(0, position.page);
        // -1 means no drag start is known, which snap treats as settling on the nearest slot.
        startX = -1;
    }

    protected int pagesPerSlot() {
        return computeLayout();
    }

    private boolean vertical() {
        return getLayout() == PageDirection.VERTICAL;
    }

    /** Offsets grow toward earlier pages: pages run right to left. */
    private boolean reversed() {
        // A subclass whose isSwipeBack(1) is true gets slot 0 at the far end of the axis.
        return isSwipeBack(1);
    }

    /** Where slot i starts along the axis, slots in reading order; the last entry is the total length. */
    private float[] layout(final Document doc) {
        final int per = pagesPerSlot();
        // The slot count is rounded up: 5 pages at 2 a slot give 3 slots, and with a 1080 px width
        // at zoom 1 the offsets are 0, 1080, 2160 and 3240.
        final int n = (doc.count + per - 1) / per;
        final float[] o = new float[n + 1];
        for (int i = 0; i < n; i++) {
            float extent = getSurfaceWidth() * zoom;
            if (vertical()) {
                // A list slot is as tall as its tallest page plus GAP, so pages of mixed heights
                // stack without overlap.
                extent = 0;
                for (int k = i * per; k < Math.min(doc.count, (i + 1) * per); k++) {
                    extent = Math.max(extent, doc.views[k].getPageRect(zoom).height() + GAP);
                }
            }
            o[i + 1] = o[i] + extent;
        }
        return o;
    }

    private float slotStart(final float[] o, final int slot) {
        // Reversed offsets count from the far end: in the 3-slot example, slot 0 starts at 3240 -
        // 1080 = 2160 and slot 2 at 0.
        return reversed() ? o[o.length - 1] - o[slot + 1] : o[slot];
    }

    /** The page's rect in content coordinates: the slot's pages side by side, centred in the slot. */
    private RectF pageRect(final Document doc, final float[] o, final int index) {
        final int per = pagesPerSlot();
        final int slot = index / per;
        final int from = slot * per;
        final int to = Math.min(doc.count, from + per);
        float total = 0;
        for (int k = from; k < to; k++) {
            total += doc.views[k].getPageRect(zoom).width();
        }
        final float slotW = getSurfaceWidth() * zoom;
        final float start = slotStart(o, slot);
        // The slot's pages are centred across the slot width: two 500 px pages in a 1080 px slot
        // start at 40.
        float left = (vertical() ? 0 : start) + (slotW - total) / 2;
        final boolean rtl = reversed();
        // The pages before index in visual order add their widths; when reversed these are the
        // later pages, so the slot's second page sits at 40 and its first at 540.
        for (int k = rtl ? to - 1 : from; rtl ? k > index : k < index; k += rtl ? -1 : 1) {
            left += doc.views[k].getPageRect(zoom).width();
        }
        final RectF r = doc.views[index].getPageRect(zoom);
        // List pages sit GAP/2 below the slot start; horizontal pages are centred vertically in
        // the zoomed surface height.
        final float top = vertical() ? start + GAP / 2f : (getSurfaceHeight() * zoom - r.height()) / 2;
        r.offset(left, top);
        return r;
    }

    private int slotAt(final float[] o, final float offset) {
        final int n = o.length - 1;
        for (int i = 0; i < n; i++) {
            final float s = slotStart(o, i);
            if (offset >= s && offset < s + o[i + 1] - o[i]) {
                return i;
            }
        }
        // Outside the content: before it lies the first slot, or the last one when reversed.
        return offset < 0 == reversed() ? n - 1 : 0;
    }

    @Override
    protected void prepareScroll() {
        final Document doc = view.getPages();
        if (doc == null) {
            return;
        }
        // The last layout entry is the content length; an empty document has length 0.
        final float length = layout(doc)[doc.count == 0 ? 0 : (doc.count + pagesPerSlot() - 1) / pagesPerSlot()];
        viewWidth = 0;
        viewHeight = 0;
        // The range is the content extent minus one surface, never negative: three 1080 px slots
        // give scrollMaxX 2160, and the cross axis pans only when zoom is above 1.
        scrollMaxX = Math.max(0, Math.round((vertical() ? getSurfaceWidth() * zoom : length) - getSurfaceWidth()));
        scrollMaxY = Math.max(0, Math.round((vertical() ? length : getSurfaceHeight() * zoom) - getSurfaceHeight()));
    }

    int getScrollRange() {
        return vertical() ? scrollMaxY : scrollMaxX;
    }

    protected void scrollToStart() {
        scroller.startScroll(getScrollX(), getScrollY(), -getScrollX(), -getScrollY(), 0);
    }

    protected void scrollToEnd() {
        // A list keeps its horizontal pan and goes to the bottom; horizontal pages go to the right
        // end and the top.
        final int x = vertical() ? getScrollX() : scrollMaxX;
        final int y = vertical() ? scrollMaxY : 0;
        scroller.startScroll(getScrollX(), getScrollY(), x - getScrollX(), y - getScrollY(), 0);
    }

    protected int clampPosition(final int initX, final float p) {
        // The result always lies within the scroll range: 2160 + 1080 on that range stays 2160.
        return MathUtils.clamp(initX + (int) p, 0, getScrollRange());
    }

    /** Puts the page that starts at x on the surface (the page's top is drawTop) under the canvas origin. */
    protected void showPage(final GlCanvas canvas, final int position) {
        canvas.moveTo(position, drawTop);
    }

    /** Maps cropRect of the page at pageRect onto the surface. */
    protected RectF computeDrawRect(final RectF pageRect, final RectF cropRect) {
        final RectF r = new RectF(cropRect);
        // Taken relative to the page's own corner, then shifted by the canvas offset set in
        // showPage.
        r.offset(-pageRect.left, -pageRect.top);
        view.getCanvas().mapRect(r);
        return r;
    }

    protected boolean isSwipeBack(final float distanceX) {
        return distanceX < 0;
    }

    protected boolean isSwipeForward(final float distanceX) {
        return distanceX > 0;
    }

    /** The surface changed its size or came back: the first page shown is shown again on the next frame. */
    @Override
    public void updateGestures() {
        super.updateGestures();
        // drawFrame also reads pendingPage, hence the lock.
        lock();
        if (firstShown >= 0) {
            pendingPage = firstShown;
        }
        unlock();
    }

    /** Shows page (its slot's start; the first and last slots are the scroll range's ends). */
    public void goToPage(int page) {
        lock();
        try {
            final Document doc = view.getPages();
            // Without pages or a laid-out view, the page waits in pendingPage and no render is
            // requested here; drawFrame retries once pages exist.
            if (doc == null || doc.count == 0 || view.getWidth() == 0) {
                pendingPage = page;
                return;
            }
            page = MathUtils.clamp(page, 0, doc.count - 1);
            prepareScroll();
            final float[] o = layout(doc);
            // With 2 pages a slot, page 5 lies in slot 2.
            final int slot = page / pagesPerSlot();
            // The first and last slots use the ends of the scroll range rather than slotStart.
            if (slot == 0) {
                scrollToStart();
            } else if (slot == o.length - 2) {
                scrollToEnd();
            } else {
                // Middle slots scroll to their start, clamped into the range; the cross axis keeps
                // x for lists and goes to 0 for pages.
                final int start = Math.round(slotStart(o, slot));
                final int x = vertical() ? getScrollX() : clampPosition(start, 0);
                final int y = vertical() ? MathUtils.clamp(start, 0, scrollMaxY) : 0;
                scroller.startScroll(getScrollX(), getScrollY(), x - getScrollX(), y - getScrollY(), 0);
            }
            // Advances the scroller at once, so the new offset holds before the next frame reads
            // it.
            scroller.computeScrollOffset();
        } finally {
            unlock();
        }
        view.requestRender();
    }

    /**
     * Next or previous slot: the scroll animates there (a list scrolls by most of a screen). The
     * offset moves the way isSwipeForward says reading goes.
     */
    @Override
    public void setPageTurn(final boolean next) {
        lock();
        try {
            final Document doc = view.getPages();
            if (doc == null) {
                return;
            }
            prepareScroll();
            // sign combines the asked direction with the reading direction: next, in a layout
            // whose forward swipe is positive, scrolls by a positive amount.
            final int sign = (next ? 1 : -1) * (isSwipeForward(1) ? 1 : -1);
            if (vertical()) {
                // Lists scroll by nine tenths of the surface height, so on a 900 px surface 90 px
                // of the old screen stay in view.
                scrollBy(getScrollX(), getScrollY(), 0, sign * getSurfaceHeight() * 9 / 10, TURN_MS);
            } else {
                final int slotW = Math.round(getSurfaceWidth() * zoom);
                // The offset is first rounded to the nearest slot, so a turn from 1100 with 1080
                // px slots lands on 2160, clamped to the range.
                final int x = clampPosition(Math.round(getScrollX() / (float) slotW) * slotW, sign * slotW);
                scrollBy(getScrollX(), getScrollY(), x - getScrollX(), 0, TURN_MS);
            }
        } finally {
            unlock();
        }
        view.requestRender();
    }

    /** Horizontal pages at zoom 1 settle on a whole slot: the nearest one, or the one a drag went toward. */
    private void snap(final int fromX) {
        // Lists and zoomed pages keep whatever offset the scroll left.
        if (vertical() || zoom != 1) {
            return;
        }
        final int slotW = getSurfaceWidth();
        final int dx = getScrollX() - fromX;
        int x = Math.round(getScrollX() / (float) slotW) * slotW;
        // A drag of more than an eighth of a slot from a known start goes to the neighbour of the
        // start slot: from 1080, reaching 1250 (170 > 135) lands on 2160, while 1150 rounds back
        // to 1080.
        if (fromX >= 0 && Math.abs(dx) > slotW / 8) {
            x = Math.round(fromX / (float) slotW) * slotW + Integer.signum(dx) * slotW;
        }
        x = clampPosition(x, 0);
        if (x != getScrollX()) {
            scrollBy(getScrollX(), getScrollY(), x - getScrollX(), 0, TURN_MS);
        }
    }

    /**
     * A drag settles toward the slot it went for; any other touch that leaves no turn running (one
     * that stopped a turn midway) settles on the nearest slot. The start is then forgotten, so a
     * wheel scroll, which has no touch, settles on the nearest slot too.
     */
    @Override
    protected void onTouchFinished() {
        // Read before super.onTouchFinished, so the state the touch ended in decides the snap.
        final PagingState finished = state;
        super.onTouchFinished();
        if (finished == PagingState.SCROLL) {
            snap(startX);
        } else if (finished != PagingState.AUTOSCROLL) {
            snap(-1);
        }
        startX = -1;
    }

    /** Draws the visible pages and their overlays, decodes what they need and reports the position. */
    public void drawFrame() {
        final GlCanvas canvas = view.getCanvas();
        // The background is cleared even when there is nothing to draw.
        drawBackground(canvas, view.getColorMode().night ? Theme.NIGHT : Theme.DAY);
        final Document doc = view.getPages();
        if (doc == null || doc.count == 0) {
            return;
        }
        lock();
        try {
            // A waiting jump is taken once; goToPage runs here with the lock already held.
            if (pendingPage >= 0) {
                final int page = pendingPage;
                pendingPage = -1;
                goToPage(page);
            }
            prepareScroll();
            // While the scroller still moves, another frame is requested; when an autoscroll has
            // ended, the mode goes back to IDLE and settles on the nearest slot.
            if (scroller.computeScrollOffset()) {
                view.requestRender();
            } else if (state == PagingState.AUTOSCROLL) {
                setState(PagingState.IDLE);
                snap(-1);
            }
            final int w = getSurfaceWidth();
            final int h = getSurfaceHeight();
            final int x = getScrollX();
            final int y = getScrollY();
            final RectF screen = new RectF(x, y, x + w, y + h);
            final float[] o = layout(doc);
            int first = -1;
            int last = -1;
            final RectF visible = new RectF();
            final List<RectF> rects = new ArrayList<>();
            // Every page's rect is computed each frame; rects keeps them by page index for the
            // drawing loop and for the position below.
            for (int i = 0; i < doc.count; i++) {
                final RectF r = pageRect(doc, o, i);
                rects.add(r);
                if (RectF.intersects(r, screen)) {
                    first = first < 0 ? i : first;
                    last = i;
                    final RectF part = new RectF(screen);
                    part.offset(-r.left, -r.top);
                    // visible gathers the viewport in page-local coordinates over all visible
                    // pages, for startDecoding.
                    visible.union(part);
                }
            }
            // When no page meets the viewport, the pages of the slot under the scroll offset are
            // used, clamped to valid indices.
            if (first < 0) {
                first = last = MathUtils.clamp(slotAt(o, vertical() ? y : x) * pagesPerSlot(), 0, doc.count - 1);
            }
            final TilesLevel level = TilesLevel.forZoom(zoom);
            startDecoding(state, visible, selection, first, last, level, zoom, state == PagingState.SCALE,
                    view.searchGen, view.dictGen, speechPos);

            shownPages.clear();
            shownRects.clear();
            for (int i = first; i <= last; i++) {
                final PageView p = doc.views[i];
                final RectF r = rects.get(i);
                final RectF bounds = p.getPageRect(zoom);
                final RectF part = new RectF(screen);
                part.offset(-r.left, -r.top);
                final RectF slice = new RectF(bounds);
                slice.intersect(part);
                // The page's offset from the viewport sets the canvas origin, so page-local
                // drawing lands in the right place on the surface.
                drawTop = Math.round(r.top - y);
                showPage(canvas, Math.round(r.left - x));
                // Drawing order sets what lies on top: tiles first, then search, dictionary and
                // citation rects, the selection, overlays and speech last.
                drawTiles(part, p, bounds, slice, level, zoom);
                drawSearchRects(p, bounds, view.searchGen, view.getSearchPos());
                drawDictionaryRects(p, bounds, view.dictGen, selectedPos == null ? null : selectedPos.getKey());
                drawCitationRects(p, bounds, selectedPos == null ? null : selectedPos.getKey());
                final SelectionRange range = selection.ranges.get(p);
                for (int k = 0; range != null && k < range.size(); k++) {
                    canvas.fillRect(RectMapper.toView(range.get(k), bounds), getHighlightColor(selectedPos));
                }
                drawPageOverlays(p, bounds, posKey, flashAlpha);
                if (speechPos != null) {
                    drawSpeechRects(p, bounds, speechPos);
                }
                // onPageDrawn reads drawnRect, so it is set just before the call.
                drawnRect = bounds;
                onPageDrawn(doc, getSurfaceSize(), p);
            }
            // Any later drawing in this frame uses surface coordinates again.
            canvas.moveTo(0, 0);
            if (flashAlpha > 0) {
                // The flash fades by 8 a frame and requests frames until it reaches 0, which takes
                // 32 frames from 255.
                flashAlpha = Math.max(0, flashAlpha - 8);
                view.requestRender();
            }

            final RectF r0 = rects.get(first);
            // Offsets within the first page are fractions clamped to 0..1: a viewport 540 px into
            // a 1080 px page gives 0.5. The last argument tells updatePosition whether the shown
            // range changed.
            updatePosition(position, first, last, MathUtils.clamp((x - r0.left) / r0.width(), 0f, 1f),
                    MathUtils.clamp((y - r0.top) / r0.height(), 0f, 1f), zoom, first != firstShown || last != lastShown);
            firstShown = first;
            lastShown = last;
            // Updated once per selection object and only when idle, so scrolling or scaling leaves
            // the actions alone.
            if (!selection.isEmpty() && selection != actionsFor && state == PagingState.IDLE) {
                actionsFor = selection;
                final RectF page = new RectF(screen);
                page.offset(-rects.get(first).left, -rects.get(first).top);
                updateSelectionActions(state, page, selection, selectedPos, first, last, zoom);
            }
        } finally {
            unlock();
        }
    }

    @Override
    public boolean isPositionVisible(final BasePosition position) {
        // Based on the pages drawn in the last frame.
        return position.page >= firstShown && position.page <= lastShown;
    }

    /** A page of a list changed its height: the list is laid out again from the first page shown. */
    @Override
    public void onPageSizeChanged(final PageSizeChangedEvent event, final Size size) {
        // Only lists take their offsets from page heights.
        if (vertical() && firstShown >= 0) {
            goToPage(firstShown);
        }
        view.requestRender();
    }

    @Override
    public boolean containsPosition(final Document root, final BasePosition position) {
        return position.page >= 0 && position.page < root.count;
    }

    /** Finds the page drawn under x, y (surface pixels) and hands the press on in page fractions. */
    @Override
    protected boolean handlePress(final GestureType action, final float x, final float y) {
        if (action == GestureType.FINGER_DOWN) {
            // The scroll offset at finger down is the drag start that snap compares with.
            startX = getScrollX();
            startY = getScrollY();
        }
        for (int i = 0; i < shownPages.size(); i++) {
            final RectF r = shownRects.get(i);
            if (r.contains(x, y)) {
                // Converted to page fractions: for a rect from 40 to 540, x 290 gives 0.5.
                return handlePageAction(action, shownPages.get(i), (x - r.left) / r.width(), (y - r.top) / r.height());
            }
        }
        return false;
    }

    @Override
    public void drawBackground(final GlCanvas canvas, final Theme theme) {
        // Drawn in surface coordinates over the whole surface, before any moveTo in the frame.
        canvas.fillRect(new RectF(0, 0, getSurfaceWidth(), getSurfaceHeight()), theme.backgroundColor);
    }

    /** Remembers where the page went on the surface, for presses. */
    @Override
    public void onPageDrawn(final Document root, final Size size, final PageView pw) {
        shownPages.add(pw);
        // With the same rect for page and crop, computeDrawRect moves the page bounds to the
        // canvas origin set for this page, which gives its surface rect.
        shownRects.add(computeDrawRect(drawnRect, drawnRect));
    }

    /** Turns to the note's place and flashes it. */
    @Override
    public void openNote(final BasePosition base, final int type, final PositionRange range, final int step) {
        goToPage(base.page);
        flashPosition(base);
    }

    @Override
    protected int findActionId(final GestureType action, final MotionEvent event, final Size sz) {
        // The tap zones are mirrored when the slots run reversed.
        return Gestures.actionAt(event.getX(), event.getY(), reversed());
    }

    @Override
    protected PageDirection getLayout() {
        return PageDirection.HORIZONTAL;
    }
}
