/*
 * Grid geometry helpers. columnCount finds how many cells of a density-scaled base width fit
 * across the display, and rowHeight divides the display width by that count. fitSize scales the
 * display size so that its width equals that row height.
 */
package org.velnerix.minipages;

import cyrenor.android.utils.Size;
import cyrenor.android.utils.CyrenorUtils;

public class MinipageLayouts {

    public static int columnCount(Size display) {
        int cellWidth = CyrenorUtils.dpToPx(
                CyrenorUtils.isLargeScreen ? 200.0F : 160.0F);

        int columns = display.getWidth() / cellWidth;
        double leftoverWidth = display.getWidth() - columns * cellWidth;
        // A leftover wider than two thirds of a cell adds one more column. For example, with 400px
        // cells and width 1080 there are 2 columns, and the leftover 280 exceeds 266.7, so the
        // result is 3.
        if (leftoverWidth > cellWidth / 1.5d) {
            columns++;
        }
        // At least three columns are returned however narrow the display.
        return Math.max(columns, 3);
    }

    public static Size fitSize(Size display) {
        int desiredWidth = display.getWidth();
        int desiredHeight = display.getHeight();

        int rowHeight = rowHeight(display);
        return scaleTo(display, desiredWidth, desiredHeight, rowHeight);
    }

    public static Size scaleTo(Size originalSize, float originalWidth, float originalHeight, int targetWidth) {
        // A matching width returns the size unchanged and skips float rounding.
        if (originalWidth == targetWidth) {
            return new Size((int) originalWidth, (int) originalHeight);
        }

        // Height scales by the same factor: 1080x1920 scaled to width 360 gives ratio 1/3 and
        // height 640.
        float ratio = targetWidth / originalWidth;
        int newHeight = Math.round(originalHeight * ratio);
        return new Size(targetWidth, newHeight);
    }

    public static int rowHeight(Size display) {
        int columns = columnCount(display);
        return Math.round((float) display.getWidth() / columns);
    }
}
