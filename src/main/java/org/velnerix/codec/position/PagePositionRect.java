/*
 * A RectF that also keeps a text value in the public xPath field; the subclasses only name what
 * the rectangle shows.
 */
package org.velnerix.codec.position;

import android.graphics.RectF;

/**
 * A rectangle on a page (page fractions) that belongs to the text at xPath.
 */
public class PagePositionRect extends RectF {
    public final String xPath;

    public PagePositionRect(float left, float top, float right, float bottom, String value) {
        super(left, top, right, bottom);
        this.xPath = value;
    }
}
