/*
 * Image view whose measured height is forced to its width times a stored ratio whenever the parent
 * gives a bounded width; an unbounded width falls back to normal measuring.
 */
package org.velnerix.minipages;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import org.velnerix.App;

import cyrenor.android.utils.L;

public class MinipageImage extends AppCompatImageView {
    /**
     * Height-to-width factor; it stays 0 until setAspectRatio runs, so a bounded-width measure
     * before that yields height 0.
     */
    private float aspectRatio;

    public MinipageImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int mode = MeasureSpec.getMode(widthMeasureSpec);

        if (mode == MeasureSpec.EXACTLY || mode == MeasureSpec.AT_MOST) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // Example: width 300 and ratio 1.5 give height 450, which is passed down as an exact
            // height spec.
            int height = Math.round(width * aspectRatio);

            int newSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
            if (App.DEBUG) {
                L.logf("Minipage size onMeasure %dx%d", width, height);
            }
            super.onMeasure(widthMeasureSpec, newSpec);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public void setAspectRatio(float aspectRatio) {
        this.aspectRatio = aspectRatio;
    }
}
