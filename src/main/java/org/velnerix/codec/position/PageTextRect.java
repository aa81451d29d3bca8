/*
 * Marker subclass for selected-text rectangles on a page; it adds no fields or behavior.
 */
package org.velnerix.codec.position;

/**
 * Rectangle of selected text on a page.
 */
public class PageTextRect extends PagePositionRect {
    public PageTextRect(float left, float top, float right, float bottom, String value) {
        super(left, top, right, bottom, value);
    }
}
