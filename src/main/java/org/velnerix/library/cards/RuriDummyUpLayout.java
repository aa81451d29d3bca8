/*
 * Frame layout whose padding follows its measured width. Above the R.dimen.ek size it uses large
 * horizontal padding, otherwise small, with medium vertical padding either way. The padding is set
 * inside onMeasure just before the frame measures its children, so each new width gets matching
 * padding.
 */
package org.velnerix.library.cards;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import org.velnerix.R;

import cyrenor.android.utils.CyrenorUtils;

public class RuriDummyUpLayout extends FrameLayout {
    private static boolean dimensionsLoaded;

    private int widthThreshold;
    private int verticalPadding;
    private int horizontalPadding;

    public RuriDummyUpLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadDimens();
    }

    private void loadDimens() {
        widthThreshold = getResources().getDimensionPixelSize(R.dimen.ek);

        if (dimensionsLoaded) {
            return;
        }
        dimensionsLoaded = true;
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);

        // An UNSPECIFIED width gives no size to compare, so the padding from the last sized pass
        // is kept.
        if (widthMode != MeasureSpec.EXACTLY && widthMode != MeasureSpec.AT_MOST) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        // A width equal to the threshold takes the small padding, since only strictly greater
        // widths take the large one.
        if (widthSize > widthThreshold) {
            verticalPadding = CyrenorUtils.paddingMedium;
            horizontalPadding = CyrenorUtils.paddingLarge;
        } else {
            verticalPadding = CyrenorUtils.paddingMedium;
            horizontalPadding = CyrenorUtils.paddingSmall;
        }

        setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
