/*
 * Carries a jump target position and document id as a sticky EventBus event that is posted 100 ms
 * later on the UI handler.
 */
package org.velnerix.event;

import de.greenrobot.event.EventBus;

import org.velnerix.App;
import org.velnerix.codec.position.BasePosition;

import cyrenor.android.utils.L;
import cyrenor.android.utils.UiHandler;

public class PositionJumpEvent {
    public final BasePosition position;
    public final long docId;

    public PositionJumpEvent(final BasePosition position, final long docId) {
        if (App.DEBUG) {
            L.debugf("EventPositionStickJump docId: %d, pos: %s", docId, position);
        }

        this.position = position;
        this.docId = docId;
    }

    public static void postJump(final BasePosition pos, final long docId) {
        // Posting waits for the delay, so getSticky called right after postJump still returns the
        // earlier event or null.
        UiHandler.postDelayed(() -> {
            EventBus.getDefault().postSticky(new PositionJumpEvent(pos, docId));
        }, 100L);
    }

    public static PositionJumpEvent getSticky() {
        return EventBus.getDefault().getStickyEvent(PositionJumpEvent.class);
    }

    public static void removeSticky(final PositionJumpEvent event) {
        final PositionJumpEvent origEvent = PositionJumpEvent.getSticky();
        // Compares by reference, so a newer jump posted after this event was read stays in place.
        if (origEvent != event) { return; }
        EventBus.getDefault().removeStickyEvent(PositionJumpEvent.class);
    }
}
