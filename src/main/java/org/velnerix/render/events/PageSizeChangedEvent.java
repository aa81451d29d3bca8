/*
 * Carries a page size change on an EventBus. The static post helper reads the page's current size
 * as the old size, then builds and posts the event only when the new size differs.
 */
package org.velnerix.render.events;

import de.greenrobot.event.EventBus;

import org.velnerix.App;
import org.velnerix.read.Document;
import org.velnerix.read.PageView;

import cyrenor.android.utils.Dimensions;
import cyrenor.android.utils.L;

public class PageSizeChangedEvent {

    public final Document document;
    public final PageView page;
    public final Dimensions oldSize;
    public final Dimensions newSize;

    private PageSizeChangedEvent(Document document, PageView page, Dimensions oldSize, Dimensions newSize) {
        this.document = document;
        this.page = page;
        this.oldSize = oldSize;
        this.newSize = newSize;
    }

    public static void post(EventBus bus,
                            Document document,
                            PageView page, Dimensions newSize) {

        // post only reads page.getSize(); it does not store newSize on the page.
        Dimensions oldSize = page.getSize();
        // Equal sizes post nothing, so repeated identical updates produce no events.
        if (newSize.equals(oldSize)) {
            return;
        }

        if (App.DEBUG) {
            L.debugf("EventPageSizeChanged %d", page.number);
        }

        PageSizeChangedEvent e = new PageSizeChangedEvent(document, page, oldSize, newSize);
        bus.post(e);
    }
}
