/*
 * Carries no data; post sends a fresh instance on the default EventBus.
 */
package org.velnerix.event;

import de.greenrobot.event.EventBus;

/**
 * Posted when a multi-selection ends.
 */
public class SelectionClosedEvent {

    public static void post() {
        EventBus.getDefault().post(new SelectionClosedEvent());
    }
}
