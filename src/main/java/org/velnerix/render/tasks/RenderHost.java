/*
 * Gives a render task the renderer it draws with and the event bus that its finished tiles are
 * posted to.
 */
package org.velnerix.render.tasks;

import de.greenrobot.event.EventBus;

import org.velnerix.render.PageRenderer;

/**
 * What a render task runs against: the renderer of the open document and the bus its tiles go to.
 */
public interface RenderHost {
    PageRenderer getRenderer();

    EventBus getEventBus();
}
