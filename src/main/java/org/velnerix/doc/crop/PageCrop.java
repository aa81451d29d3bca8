/*
 * Turns a page's content rect into the rect to crop to, with both rects in page fractions from 0
 * to 1.
 */
package org.velnerix.doc.crop;

import android.graphics.RectF;

/**
 * The rect a cropped page shows, in page fractions.
 */
public class PageCrop {
    /** Auto crop keeps this margin (page fractions at zoom 1) around the content. */
    private static final float MARGIN = 0.02f;

    /**
     * The content rect to crop to, or null when the page has none. Smart crop takes it as found;
     * auto crop keeps a margin around it that narrows as the zoom grows.
     */
    public static RectF findContentRect(RectF content, float scale, boolean autoCrop) {
        if (content == null || content.isEmpty()) {
            return null;
        }
        // Works on a copy, so the caller's rect is never changed by the inset.
        final RectF rect = new RectF(content);
        if (autoCrop) {
            // At scale 1 or below the margin is the full 0.02; at scale 4 it is 0.005, so content
            // spanning 0.1 to 0.9 grows to 0.095 to 0.905.
            final float margin = MARGIN / Math.max(1f, scale);
            rect.inset(-margin, -margin);
            // Clipping to the unit square keeps the margin inside the page: a left edge of 0.01
            // becomes 0, not -0.01.
            rect.intersect(0f, 0f, 1f, 1f);
        }
        return rect;
    }
}
