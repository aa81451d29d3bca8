/*
 * Holds a text selection as two immutable anchors and a per-page map of selected rects. Every edit
 * (extending, resolving, moving an end) returns a new instance, whose constructor rebuilds ranges
 * through refresh when both anchors have a page. An anchor's index stays -1 until its page has
 * rects; resolve then picks the nearest rect to its saved x, y. Each anchor's dir records its
 * order against first, and refresh uses it to walk pages from the earlier anchor to the later one.
 */
package org.velnerix.read.pagemode;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.velnerix.codec.position.PageTextRect;
import org.velnerix.read.Document;
import org.velnerix.read.PageView;

/**
 * A text selection between two anchors, each a text rect of a page (page fractions). An anchor
 * whose page had no rects yet keeps its point and is resolved once they come. ranges holds the
 * selected rects of every page from the earlier anchor to the later one.
 */
public class PositionSelection {
    public static class Anchor {
        public final PageView page;
        /**
         * Index into the page's selection rects, or -1 while the anchor is unresolved.
         */
        final int index;
        /**
         * The touch point in page fractions, kept so that an unresolved anchor can be resolved
         * later.
         */
        final float x, y;
        /** Where this anchor lies against the first one: -1 before, 0 same, 1 after. */
        final int dir;

        Anchor(PageView page, int index, float x, float y, int dir) {
            this.page = page;
            this.index = index;
            this.x = x;
            this.y = y;
            this.dir = dir;
        }

        public boolean isReversed() {
            return dir < 0;
        }

        public boolean isForward() {
            return dir >= 0;
        }
    }

    public final Anchor first;
    public final Anchor last;
    public final Map<PageView, SelectionRange> ranges = new LinkedHashMap<>();

    public PositionSelection() {
        // Neither anchor has a page, so refresh is skipped and isEmpty returns true.
        this(new Anchor(null, -1, 0, 0, 0), new Anchor(null, -1, 0, 0, 0));
    }

    PositionSelection(Anchor first, Anchor last) {
        this.first = first;
        this.last = last;
        if (first.page != null && last.page != null) {
            // Zoom 1 is passed here, but refresh does not use zoom.
            refresh(first.page.document, 1);
        }
    }

    /** The rect at x, y, else the nearest one by its centre; -1 without rects. */
    private static int rectAt(PageView page, float x, float y) {
        final List<PageTextRect> rects = page.getSelectionRects();
        int best = -1;
        float bestDist = Float.MAX_VALUE;
        for (int i = 0; rects != null && i < rects.size(); i++) {
            final PageTextRect r = rects.get(i);
            // A hit scores 0. Misses weigh vertical distance four times, so a rect on the same
            // line beats one above or below: 0.2 to the side costs 0.2, while 0.1 below costs 0.4.
            // The strict < keeps the first rect on a tie.
            final float d = r.contains(x, y) ? 0 : Math.abs(r.centerX() - x) + 4 * Math.abs(r.centerY() - y);
            if (d < bestDist) {
                bestDist = d;
                best = i;
            }
        }
        return best;
    }

    private static Anchor anchor(PageView page, float x, float y, Anchor from) {
        final int index = rectAt(page, x, y);
        // Page indices are compared first, and rect indices only on the same page. Page 5 against
        // page 3 gives 1; rect 2 against rect 7 on one page gives -1.
        final int dir = from == null ? 0 : Integer.signum(page.index != from.page.index
                ? page.index - from.page.index : index - from.index);
        return new Anchor(page, index, x, y, dir);
    }

    public static PositionSelection startAt(PageView page, float x, float y) {
        // Index -1 leaves the anchor unresolved; resolve later turns both ends into the nearest
        // rect of this point.
        final Anchor a = new Anchor(page, -1, x, y, 0);
        return new PositionSelection(a, a);
    }

    /** The word under x, y; empty when the point hits no rect. */
    public static PositionSelection selectWordAt(PageView page, float x, float y) {
        final List<PageTextRect> rects = page.getSelectionRects();
        final int index = rectAt(page, x, y);
        // The nearest rect is not enough here: the point must lie inside it, else the result is an
        // empty selection.
        if (index < 0 || !rects.get(index).contains(x, y)) {
            return new PositionSelection();
        }
        final Anchor a = new Anchor(page, index, x, y, 0);
        return new PositionSelection(a, a);
    }

    public boolean isEmpty() {
        // Unresolved anchors leave ranges empty, so a selection that is still waiting for rects
        // also counts as empty.
        return first.page == null || ranges.isEmpty();
    }

    /** Rebuilds the ranges from the pages' current rects. */
    public void refresh(Document pages, float zoom) {
        // Cleared first so that a return on an unresolved anchor leaves no stale pages behind.
        ranges.clear();
        if (first.index < 0 || last.index < 0) {
            return;
        }
        // When last lies before first, the two swap, so the loop always runs forward from lo to
        // hi.
        final Anchor lo = last.isReversed() ? last : first;
        final Anchor hi = last.isReversed() ? first : last;
        for (int i = lo.page.index; i <= hi.page.index; i++) {
            final PageView p = pages.views[i];
            final List<PageTextRect> rects = p.getSelectionRects();
            final int start = p == lo.page ? lo.index : 0;
            // Inner pages take all their rects. A page without rects gets end -1 and a range
            // flagged as loading. Example: lo at rect 3 of page 2 and hi at rect 1 of page 4 give
            // page 2 rects 3..end, page 3 all rects, and page 4 rects 0..1.
            final int end = p == hi.page ? hi.index : rects == null ? -1 : rects.size() - 1;
            final SelectionRange range = new SelectionRange(start, end, rects == null);
            // The size check stops at the list's end if it holds fewer rects than the anchor index
            // expects.
            for (int j = start; rects != null && j <= end && j < rects.size(); j++) {
                range.add(rects.get(j));
            }
            ranges.put(p, range);
        }
    }

    /** Anchors still waiting for their page's rects get them now, where they have come. */
    public PositionSelection resolve() {
        // Nothing to do when both ends are resolved or when the selection has no page.
        if (first.index >= 0 && last.index >= 0 || first.page == null) {
            return this;
        }
        final Anchor a = first.index >= 0 ? first : anchor(first.page, first.x, first.y, null);
        // The new a is passed in so that b's dir is measured against the resolved first.
        final Anchor b = last.index >= 0 ? last : anchor(last.page, last.x, last.y, a);
        // If either page still has no matching rect, the unresolved selection is kept for a later
        // try.
        return a.index < 0 || b.index < 0 ? this : new PositionSelection(a, b);
    }

    public PositionSelection finish(float zoom) {
        return resolve();
    }

    public PositionSelection extendWords(PageView page, float x, float y) {
        // Nothing changes until first is resolved and the target page's rect list exists.
        if (first.index < 0 || page.getSelectionRects() == null) {
            return this;
        }
        // first stays fixed; the new end's dir against first decides which way refresh walks.
        return new PositionSelection(first, anchor(page, x, y, first));
    }

    /** The stand-in's text rects are whole words, so characters extend as words do. */
    public PositionSelection extendChars(PageView page, float x, float y, float zoom) {
        return extendWords(page, x, y);
    }

    /** A new instance when x, y is on one of the selection's ends (that end then moves), else this. */
    public PositionSelection selectCharsAt(PageView page, float x, float y) {
        final int index = rectAt(page, x, y);
        // A copy with the same anchors, so later extends keep moving last.
        if (page == last.page && index == last.index) {
            return new PositionSelection(first, last);
        }
        if (page == first.page && index == first.index) {
            // The roles swap: the old last becomes the fixed first, and the old first becomes the
            // moving end at the touch point. Its dir is negated because its order is now taken
            // against the other end.
            return new PositionSelection(last, new Anchor(first.page, first.index, x, y, -last.dir));
        }
        return this;
    }

    /** Rects are page fractions, so a zoom change keeps the selection as it is. */
    public PositionSelection withZoom(float zoom) {
        return this;
    }

    /** The action bar shows for a selection that is not being dragged. */
    public boolean hasActionsFor(PagesModeBase.PagingState state) {
        return !isEmpty() && state != PagesModeBase.PagingState.SELECTION_WORDS
                && state != PagesModeBase.PagingState.SELECTION_CHARS
                && state != PagesModeBase.PagingState.SELECTION_WAIT;
    }
}
