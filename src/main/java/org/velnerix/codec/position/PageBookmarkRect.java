/*
 * Marker subclass that only gives bookmark rectangles their own type; it adds no state.
 */
package org.velnerix.codec.position;

/**
 * Rectangle of bookmarked (context) text on a page.
 */
public class PageBookmarkRect extends PagePositionRect {
    public PageBookmarkRect(float left, float top, float right, float bottom, String value) {
        super(left, top, right, bottom, value);
    }
}
