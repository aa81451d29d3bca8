/*
 * Draws word marks as plain GlCanvas lines. Every entry point passes its style to draw, which
 * splits each rect's edge into steps and draws one segment per step. For vertical text, line swaps
 * x and y.
 */
package org.velnerix.read.pagemode;

import android.graphics.Paint;
import android.graphics.RectF;

import java.util.List;

import org.velnerix.read.gl.GlCanvas;

/**
 * Marks of dictionary words under their rects (beside them for vertical text): a line, a dashed
 * line of about one dash a letter, a wave, or a double line.
 */
class DictPainter {
    private static final int LINE = 0, DASHED = 1, WAVE = 2, DOUBLE = 3;

    static void drawUnderline(GlCanvas canvas, List<RectF> rects, Paint paint) {
        draw(canvas, rects, paint, false, LINE, 0);
    }

    static void drawUnderlineVertical(GlCanvas canvas, List<RectF> rects, Paint paint) {
        draw(canvas, rects, paint, true, LINE, 0);
    }

    static void drawDashed(GlCanvas canvas, int wordLen, List<RectF> rects, Paint paint) {
        draw(canvas, rects, paint, false, DASHED, wordLen);
    }

    static void drawDashedVertical(GlCanvas canvas, int wordLen, List<RectF> rects, Paint paint) {
        draw(canvas, rects, paint, true, DASHED, wordLen);
    }

    static void drawWave(GlCanvas canvas, int wordLen, List<RectF> rects, Paint paint) {
        draw(canvas, rects, paint, false, WAVE, wordLen);
    }

    static void drawWaveVertical(GlCanvas canvas, int wordLen, List<RectF> rects, Paint paint) {
        draw(canvas, rects, paint, true, WAVE, wordLen);
    }

    static void drawDouble(GlCanvas canvas, int wordLen, List<RectF> rects, Paint paint) {
        draw(canvas, rects, paint, false, DOUBLE, wordLen);
    }

    /** Each rect gets its mark along its bottom edge, or along its right edge when vertical. */
    private static void draw(GlCanvas canvas, List<RectF> rects, Paint paint, boolean vertical, int style, int letters) {
        final float w = paint.getStrokeWidth();
        for (RectF r : rects) {
            final float start = vertical ? r.top : r.left;
            final float length = vertical ? r.height() : r.width();
            // Marks sit one stroke width off the edge, outside the rect.
            final float base = vertical ? r.right + w : r.bottom + w;
            // A line or a double line is one step; dashes and waves take two steps a letter, at
            // least two: 3 letters over 60 px give 6 steps of 10 px.
            final int steps = style == LINE || style == DOUBLE ? 1 : Math.max(2, 2 * letters);
            final float step = length / steps;
            for (int i = 0; i < steps; i++) {
                // Odd steps are gaps, so that word gets dashes at 0-10, 20-30 and 40-50, one a
                // letter.
                if (style == DASHED && i % 2 == 1) {
                    continue;
                }
                final float a = start + i * step;
                final float b = a + step;
                // Waves zigzag: even steps run from the base to 2 stroke widths past it, odd steps
                // run back, so neighbouring segments meet.
                final float o1 = style == WAVE && i % 2 == 1 ? 2 * w : 0;
                final float o2 = style == WAVE && i % 2 == 0 ? 2 * w : 0;
                line(canvas, vertical, a, base + o1, b, base + o2, paint);
                if (style == DOUBLE) {
                    // The second line of a double mark lies 2 stroke widths past the first.
                    line(canvas, vertical, a, base + 2 * w, b, base + 2 * w, paint);
                }
            }
        }
    }

    private static void line(GlCanvas canvas, boolean vertical, float a, float c1, float b, float c2, Paint paint) {
        // Vertical marks take a and b as y and the offsets as x.
        if (vertical) {
            canvas.drawLine(c1, a, c2, b, paint);
        } else {
            canvas.drawLine(a, c1, b, c2, paint);
        }
    }
}
