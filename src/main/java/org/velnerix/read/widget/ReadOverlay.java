/*
 * A plain FrameLayout that can be inflated from XML through its context-and-attributes constructor
 * and adds no behaviour of its own.
 */
package org.velnerix.read.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The layer over the pages for the reader's own indicators (page indicator, brightness bar).
 */
public class ReadOverlay extends FrameLayout {
    public ReadOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
