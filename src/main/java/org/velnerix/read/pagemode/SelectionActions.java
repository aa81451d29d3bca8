/*
 * Wraps one action-bar update in an immutable event and posts it on the given bus. The private
 * constructor means events come only from the four static posters. Kinds without a place carry 0
 * for centerX, top and bottom. CLEAR also carries no selection or position, so receivers must
 * check kind before reading those fields.
 */
package org.velnerix.read.pagemode;

import de.greenrobot.event.EventBus;

import org.velnerix.codec.position.CitationPosition;

/**
 * Bus event for the selection action bar: CLEAR hides it, UPDATE gives the selection without a
 * place, NORMAL anchors the bar at centerX between top and bottom (surface pixels), UNANCHORED
 * shows it where the bar likes.
 */
public class SelectionActions {
    public enum Kind { CLEAR, UPDATE, NORMAL, UNANCHORED }

    public final Kind kind;
    public final PositionSelection selection;
    public final CitationPosition position;
    /**
     * Meaningful only for NORMAL; every other kind sets them to 0.
     */
    public final float centerX, top, bottom;

    private SelectionActions(Kind kind, PositionSelection selection, CitationPosition position, float centerX, float top, float bottom) {
        this.kind = kind;
        this.selection = selection;
        this.position = position;
        this.centerX = centerX;
        this.top = top;
        this.bottom = bottom;
    }

    static void clear(EventBus bus) {
        bus.post(new SelectionActions(Kind.CLEAR, null, null, 0, 0, 0));
    }

    static void update(EventBus bus, PositionSelection selection, CitationPosition position) {
        bus.post(new SelectionActions(Kind.UPDATE, selection, position, 0, 0, 0));
    }

    static void showNormal(EventBus bus, PositionSelection selection, CitationPosition position, float centerX, float top, float bottom) {
        bus.post(new SelectionActions(Kind.NORMAL, selection, position, centerX, top, bottom));
    }

    static void showUnanchored(EventBus bus, PositionSelection selection, CitationPosition position) {
        bus.post(new SelectionActions(Kind.UNANCHORED, selection, position, 0, 0, 0));
    }
}
