/*
 * Layout for a document card that sets its rows' paddings, the info box's margin and height, and
 * its text sizes before each measure. These values depend on the measured width and on
 * DocThumbView.largeCards. onFinishInflate must have found the child views first, since onMeasure
 * uses them without checks. Widths above the R.dimen.ek size get large padding on both sides;
 * narrower widths get medium left padding and no right padding.
 */
package org.velnerix.library.cards;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.velnerix.R;

import org.velnerix.widget.DocThumbView;

import cyrenor.android.utils.CyrenorUtils;

public class DocCard extends RelativeLayout {
    private static boolean dimensionsLoaded;
    private View coverRow;
    private View titleRow;
    private View sideRow;
    private View infoBox;

    private TextView titleText;
    private TextView subtitleText;
    private TextView dateText;

    /**
     * Pixel size of R.dimen.ek, read in the constructor; only strictly greater widths use the wide
     * values.
     */
    private int widthThreshold;

    public DocCard(Context context, AttributeSet attrs) {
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
    protected void onFinishInflate() {
        super.onFinishInflate();
        titleRow = findViewById(R.id.qf);
        coverRow = findViewById(R.id.su);
        sideRow = findViewById(R.id.pz);
        infoBox = findViewById(R.id.rj);

        titleText = findViewById(R.id.sv);
        subtitleText = findViewById(R.id.qp);
        dateText = findViewById(R.id.qq);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        // An UNSPECIFIED width gives no size to compare, so the paddings and sizes from the last
        // sized pass stay in place.
        if (widthMode == MeasureSpec.EXACTLY || widthMode == MeasureSpec.AT_MOST) {
            final int widthSize = MeasureSpec.getSize(widthMeasureSpec);

            final int paddingLeft;
            final int paddingRight;
            final int marginRight;

            // The cast requires infoBox's parent to be a LinearLayout; otherwise it throws
            // ClassCastException.
            final LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) infoBox.getLayoutParams();
            // For example, with a 600 px threshold, a width of 720 takes the large values, while a
            // width of exactly 600 is not greater and takes the narrow ones.
            if (widthSize > widthThreshold) {
                paddingLeft = CyrenorUtils.paddingLarge;
                paddingRight = CyrenorUtils.paddingLarge;
                marginRight = CyrenorUtils.paddingLarge;
            } else {
                paddingLeft = CyrenorUtils.paddingMedium;
                paddingRight = 0;
                marginRight = CyrenorUtils.paddingMedium;
            }

            int scrollBarPaddingBottom;

            // largeCards is read on every measure, so a change takes effect on the next layout
            // pass; setTextSize(float) takes sizes in sp.
            if (DocThumbView.largeCards) {
                titleText.setTextSize(20);
                subtitleText.setTextSize(14);
                dateText.setTextSize(14);

                // Sets the info box height in pixels converted from dp: 12 dp for large cards, 10
                // dp otherwise.
                lp.height = CyrenorUtils.dpToPx(12);
                scrollBarPaddingBottom = CyrenorUtils.paddingMedium;
            } else {
                titleText.setTextSize(16);
                subtitleText.setTextSize(12);
                dateText.setTextSize(12);

                lp.height = CyrenorUtils.dpToPx(10);
                scrollBarPaddingBottom = CyrenorUtils.paddingSmall;
            }

            // From API 17, relative padding and setMarginEnd follow the layout direction; older
            // versions fall back to left and right.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                coverRow.setPaddingRelative(paddingLeft, CyrenorUtils.paddingMedium, 0, CyrenorUtils.paddingMedium);
                titleRow.setPaddingRelative(CyrenorUtils.paddingLarge, 0, paddingLeft, 0);
                sideRow.setPaddingRelative(0, 0, paddingRight, scrollBarPaddingBottom);
                lp.setMarginEnd(marginRight);
            } else {
                coverRow.setPadding(paddingLeft, CyrenorUtils.paddingMedium, 0, CyrenorUtils.paddingMedium);
                titleRow.setPadding(CyrenorUtils.paddingLarge, 0, paddingLeft, 0);
                sideRow.setPadding(0, 0, paddingRight, scrollBarPaddingBottom);
                lp.rightMargin = marginRight;
            }

            // Setting the params back applies the changed height and margin to infoBox before
            // super measures the children.
            infoBox.setLayoutParams(lp);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
