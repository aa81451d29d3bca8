/*
 * Holds three independent sparse maps keyed by page number. A page missing from one map has no
 * crop rect of that kind.
 */
package org.velnerix.docs.cache;

import android.graphics.RectF;
import android.util.SparseArray;

/**
 * Crop rects by page number (page fractions): of the whole page, and of its right and left
 * halves.
 */
public class CropRects {
    public final SparseArray<RectF> cropFull = new SparseArray<>();
    public final SparseArray<RectF> cropRight = new SparseArray<>();
    public final SparseArray<RectF> cropLeft = new SparseArray<>();
}
