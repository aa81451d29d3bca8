/*
 * Draws a thin reading-progress bar: a round cap at each end, a line between them, and a round pin
 * at the point set by setProgress. Its colours come from one of five shared ProgressStyle objects,
 * built once by the first constructor and picked by setTheme from the reader theme. When
 * showProgress is false, the pin is left out and one full line is drawn. Both setters repaint only
 * when a value changed and the caller passes invalidate as true.
 */
package org.velnerix.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import org.velnerix.pref.h4.Theme;

import cyrenor.android.utils.CyrenorUtils;

public class ReadProgressView extends View {
    /**
     * Static, so the styles are built by the first view constructed and reused by every later one.
     */
    private static boolean stylesInitialized;
    private static ProgressStyle defaultStyle;
    private static ProgressStyle sepiaStyle;
    private static ProgressStyle nightStyle;
    private static ProgressStyle dayStyle;
    private static ProgressStyle consoleStyle;

    private Theme theme;
    private boolean showProgress;
    /**
     * Доля прочитанной книги (0..1)
     */
    private double progress;

    /**
     * setTheme replaces this with the style that onDraw uses.
     */
    private ProgressStyle style = defaultStyle;

    public ReadProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initStyles(context);
    }

    private void initStyles(Context context) {
        if (stylesInitialized) {
            return;
        }

        stylesInitialized = true;

        // Used for any theme that setTheme does not match: a white line at alpha 120, and a white
        // cap and pin at alpha 101.
        defaultStyle = new ProgressStyle(
                Color.WHITE, 120,
                Color.WHITE, 101);

        {
            final int c = Color.argb(255, 165, 165, 165);
            final int cf = Color.argb(255, 180, 180, 180);
            dayStyle = new ProgressStyle(
                    c, 255,
                    cf, 255);
        }

        {
            final int textColor;

            // In the layout editor, a fixed colour replaces Theme.SEPIA.textColor.
            if (isInEditMode()) {
                textColor = 0xFF644D32;
            } else {
                textColor = Theme.SEPIA.textColor;
            }

            float[] hsv = new float[3];
            Color.colorToHSV(textColor, hsv);
            // Keeps the sepia text hue, halves its saturation and fixes its brightness at 0.6,
            // giving one colour for both the line and the pin.
            hsv[1] = hsv[1] / 2.0f;
            hsv[2] = 0.6f;

            final int color = Color.HSVToColor(hsv);
            sepiaStyle = new ProgressStyle(
                    color, 255,
                    color, 255);
        }


        // The night and console styles use identical colours.
        nightStyle = new ProgressStyle(
                Color.argb(255, 62, 62, 65), 255,
                Color.argb(255, 50, 50, 50), 255);

        consoleStyle = new ProgressStyle(
                Color.argb(255, 62, 62, 65), 255,
                Color.argb(255, 50, 50, 50), 255);
    }

    public void setProgress(double v, boolean invalidate) {
        // An equal value returns at once, so repeating the same progress never repaints.
        if (progress != v) {
            progress = v;
            if (invalidate) {
                invalidate();
            }
        }
    }

    public void setTheme(Theme theme, boolean showProgress, boolean invalidate) {
        ProgressStyle newStyle;
        if (theme == Theme.DAY) {
            newStyle = dayStyle;
        } else if (theme == Theme.SEPIA || theme == Theme.SEPIA_CONTRAST) {
            newStyle = sepiaStyle;
        } else if (theme == Theme.NIGHT || theme == Theme.NIGHT_CONTRAST) {
            newStyle = nightStyle;
        } else if (theme == Theme.CONSOLE) {
            newStyle = consoleStyle;
        } else {
            newStyle = defaultStyle;
        }

        boolean needInvalidate = false;

        // A theme change counts as a change even when the new theme maps to the same style.
        if (this.theme != theme || style != newStyle) {
            this.theme = theme;
            style = newStyle;
            needInvalidate = true;
        }

        if (this.showProgress != showProgress) {
            this.showProgress = showProgress;
            needInvalidate = true;
        }

        if (needInvalidate && invalidate) {
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A progress of -1 tells drawProgress to leave out the pin.
        style.drawProgress(this, canvas, showProgress ? progress : -1);
    }

    public static class ProgressStyle {
        private final Paint attachPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        private final float attachRadius;
        private final Paint pinPaint;
        private final float pinRadius;
        private final float pinDiameter;
        private final Paint linePaint;
        private final float lineSpace;
        private final float attachSpace;

        ProgressStyle(int lineColor,
                      int lineAlpha,
                      int thumbColor,
                      int thumbAlpha) {
            attachPaint.setStyle(Paint.Style.FILL);
            attachPaint.setColor(thumbColor);
            attachPaint.setAlpha(thumbAlpha);
            // The radius is 1 px plus 2 density units; at density 2 that is 5 px, which makes
            // attachSpace 10, and the pin is the same size.
            attachRadius = 1 + 2 * CyrenorUtils.density;
            attachSpace = 2 * attachRadius;

            pinPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
            pinPaint.setStyle(Paint.Style.FILL);
            pinPaint.setColor(thumbColor);
            pinPaint.setAlpha(thumbAlpha);
            pinRadius = 1 + 2 * CyrenorUtils.density;
            pinDiameter = 2 * pinRadius;

            linePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
            linePaint.setColor(lineColor);
            linePaint.setAlpha(lineAlpha);
            // With lineSpace at 0, the line segments touch the caps and the pin.
            lineSpace = 0.0f;
        }

        public void drawProgress(View v, Canvas c, double progress) {
            final int width = v.getWidth();
            final float top = 2;
            // With top at 2 and a radius of 5, the caps, pin and line all sit on y = 7.
            final float attachCenterY = attachRadius + top;
            c.drawCircle(attachRadius, attachCenterY, attachRadius, attachPaint);
            c.drawCircle(width - attachRadius, attachCenterY, attachRadius, attachPaint);

            if (progress < 0) {
                c.drawLine(attachSpace + lineSpace, attachCenterY, width - attachSpace - lineSpace,
                        attachCenterY, linePaint);
                return;
            }

            // The pin travels over the width left after both caps and its own diameter. A width of
            // 200 at density 2 gives 170 px of travel, so progress 0 puts the centre at 15, 0.5
            // puts it at 100 and 1 puts it at 185. At each end, the pin just touches a cap.
            final float pinCenterX = (float) ((width - pinDiameter - 2 * attachSpace - 2 *
                    lineSpace) * progress) + attachSpace + pinRadius + lineSpace;
            final float pinCenterY = attachCenterY;
            c.drawCircle(pinCenterX, pinCenterY, pinRadius, pinPaint);

            final float left = pinCenterX - pinRadius;
            final float right = pinCenterX + pinRadius;
            final float lineY = pinCenterY;

            {
                final float leftLineStart = attachSpace + lineSpace;
                final float leftLineStop = left - lineSpace;
                // At progress 0 the left segment would run from 10 to 10 and is skipped; at
                // progress 1 the right segment is skipped the same way.
                if (leftLineStop - leftLineStart > 0) {
                    c.drawLine(leftLineStart, lineY, leftLineStop, lineY, linePaint);
                }
            }

            {
                final float rightLineStart = right + lineSpace;
                // The right segment stops where the right cap begins.
                final float rightLineStop = width - attachSpace - lineSpace;
                if (rightLineStop - rightLineStart > 0) {
                    c.drawLine(rightLineStart, lineY, rightLineStop, lineY, linePaint);
                }
            }
        }
    }
}
