/*
 * Posts an empty SpeechActions instance on the given bus; the event carries no data, so its type
 * alone is the signal.
 */
package org.velnerix.read.pagemode;

import de.greenrobot.event.EventBus;

/** Bus event: the read-aloud controls over the page go away (the speech highlight was dismissed). */
public class SpeechActions {
    static void clear(EventBus bus) {
        bus.post(new SpeechActions());
    }
}
