/*
 * Carries no data; pause() posts a new instance on the default EventBus.
 */
package org.velnerix.event;

import de.greenrobot.event.EventBus;

/** Asks read-aloud to pause (a tap on the page while it speaks). */
public class Sleep {

    public static void pause() {
        EventBus.getDefault().post(new Sleep());
    }
}
