/*
 * Lists one page's selected rects in page order, as filled by PositionSelection.refresh, together
 * with the index span they came from.
 */
package org.velnerix.read.pagemode;

import java.util.ArrayList;

import org.velnerix.codec.position.PageTextRect;

/**
 * The selected text rects of one page: its rects start..end (inclusive). loading: the page's
 * rects are not there yet.
 */
public class SelectionRange extends ArrayList<PageTextRect> {
    public final int start;
    public final int end;
    public final boolean loading;

    SelectionRange(int start, int end, boolean loading) {
        this.start = start;
        this.end = end;
        this.loading = loading;
    }

    public boolean isComplete() {
        // Start 3 and end 5 need three added rects; a range flagged as loading is never complete.
        return !loading && size() == end - start + 1;
    }

    /** The first selected rect's index on the page. */
    public int getIndex() {
        return start;
    }
}
