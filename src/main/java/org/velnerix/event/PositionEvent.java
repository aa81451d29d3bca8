/*
 * Keeps the latest page and position as a sticky event on the default EventBus, so any reader can
 * fetch the last value.
 */
package org.velnerix.event;

import de.greenrobot.event.EventBus;

public class PositionEvent {

    public final int page;
    public final int position;

    private PositionEvent(int page, int position) {
        this.page = page;
        this.position = position;
    }

    /**
     * Returns 0 both when no sticky event is stored and when the stored event's position is 0.
     */
    public static int getPosition() {
        final EventBus bus = EventBus.getDefault();
        final PositionEvent event = bus.getStickyEvent(PositionEvent.class);

        if (event != null) {
            return event.position;
        }

        return 0;
    }

    public static void postPosition(final int page, final int position) {
        final int oldPos = PositionEvent.getPosition();

        // A repost is skipped when the position equals the stored one, even if the page differs,
        // and 0 always reposts. With 5 stored, postPosition(2, 5) does nothing and postPosition(2,
        // 0) posts.
        if (oldPos != position || position == 0) {
            EventBus.getDefault().postSticky(new PositionEvent(page, position));
        }
    }

}
