/*
 * Scales each edge by the page size and shifts it by the page origin. With page
 * (100,50)-(300,450), a rect left of 0.5 maps to x 200 and a top of 0.25 maps to y 150.
 */
package org.velnerix.read.pagemode;

import android.graphics.RectF;

/** Maps a rect in page fractions (0..1) onto the page's rect on the canvas. */
class RectMapper {
    static RectF toView(RectF rect, RectF page) {
        return new RectF(page.left + rect.left * page.width(), page.top + rect.top * page.height(),
                page.left + rect.right * page.width(), page.top + rect.bottom * page.height());
    }
}
