/*
 * Turns a stored position into a PositionSelection on its page. A page out of range or a key that
 * no rect carries gives an empty selection. A page whose rects have not come yet gives an
 * unresolved one at the position's point. Otherwise the selection spans the rects whose xPath
 * equals the position's key.
 */
package org.velnerix.read.pagemode;

import java.util.List;

import org.velnerix.codec.position.BasePosition;
import org.velnerix.codec.position.PageTextRect;
import org.velnerix.read.Document;
import org.velnerix.read.PageView;

/** Builds the selection of a stored position: its page's text rects with its key. */
class SelectionFactory {
    static PositionSelection fromPosition(Document pages, BasePosition position, float zoom) {
        if (pages == null || position.page < 0 || position.page >= pages.count) {
            return new PositionSelection();
        }
        final PageView page = pages.views[position.page];
        final List<PageTextRect> rects = page.getSelectionRects();
        if (rects == null) {
            return PositionSelection.startAt(page, position.x, position.y);
        }
        final String key = position.getKey();
        int first = -1;
        int last = -1;
        for (int i = 0; i < rects.size(); i++) {
            if (key.equals(rects.get(i).xPath)) {
                // first keeps the earliest match and last the latest, so matches at rects 4, 5 and
                // 9 select 4..9, including the rects in between.
                first = first < 0 ? i : first;
                last = i;
            }
        }
        if (first < 0) {
            return new PositionSelection();
        }
        return new PositionSelection(new PositionSelection.Anchor(page, first, 0, 0, 0),
                new PositionSelection.Anchor(page, last, 0, 0, Integer.signum(last - first)));
    }
}
