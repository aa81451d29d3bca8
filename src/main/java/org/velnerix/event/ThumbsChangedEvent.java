package org.velnerix.event;

/**
 * Posted when document thumbnails changed, so lists redraw them.
 */
public class ThumbsChangedEvent {
}
