/*
 * Marker subclass for search-hit rectangles on a page; it adds no fields or behavior.
 */
package org.velnerix.codec.position;

/**
 * Rectangle of a search hit on a page.
 */
public class PageSearchRect extends PagePositionRect {
    public PageSearchRect(float left, float top, float right, float bottom, String value) {
        super(left, top, right, bottom, value);
    }
}
