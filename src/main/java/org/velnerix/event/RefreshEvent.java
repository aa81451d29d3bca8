package org.velnerix.event;

/** Asks the reader's surface for a full e-ink refresh (posted on every touch with refreshOnTouch). */
public class RefreshEvent {
}
