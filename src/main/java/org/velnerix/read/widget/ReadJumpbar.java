/*
 * Seek bar for moving through the book that draws a vertical tick at each top-level
 * table-of-contents entry and flips itself for reversed reading direction. setToc works out each
 * entry's fraction and replaces the marker list. setDirection sets the reversed flag, which onDraw
 * applies as a 180-degree rotation. The ticks are drawn before the superclass draws, so the track
 * and the thumb paint over them.
 */
package org.velnerix.read.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.os.Build;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSeekBar;

import org.velnerix.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.velnerix.codec.position.BasePosition;
import org.velnerix.codec.position.TocEntry;
import org.velnerix.pref.DeviceUtil;
import org.velnerix.pref.h4.TextDirection;
import org.velnerix.read.Document;
import org.velnerix.render.events.TocTree;
import org.velnerix.render.events.TreeNode;

public class ReadJumpbar extends AppCompatSeekBar {
  /**
   * Empty until setToc runs; onDraw also handles a null list by drawing only the bar.
   */
  List<TocEntry> markers = Collections.emptyList();

  private final Paint markerPaint = new Paint();
  private int markerHalfHeight;
  private boolean reversed;
  private boolean initialized;

  public ReadJumpbar(final Context context, final AttributeSet attrs) {
    super(context, attrs);
    initStyle();
  }

  private void initStyle() {
    // Styling runs once per instance and is skipped in the layout editor.
    if (initialized) return;
    if (isInEditMode()) return;
    initialized = true;

    final Resources r = getContext().getResources();
    markerPaint.setColor(0xFF33B5E5);
    markerPaint.setStrokeWidth(1.0f);
    getProgressDrawable().setColorFilter(0xFF33B5E5, PorterDuff.Mode.SRC_IN);

    // SeekBar.getThumb exists only from API 16, so older devices keep an untinted thumb.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
      getThumb().setColorFilter(0xFF33B5E5, PorterDuff.Mode.SRC_IN);

    // Ticks reach this many pixels above and below the vertical centre.
    markerHalfHeight = r.getDimensionPixelSize(R.dimen.lv);
  }

  @Override
  protected void onDraw(final Canvas canvas) {
    if (markers == null || isInEditMode()) {
      super.onDraw(canvas);
      return;
    }
    final int left = getPaddingLeft();
    final int right = getPaddingRight();
    final int w = getWidth() - left - right;
    final float top = getHeight() / 2.0f - markerHalfHeight;
    final float bottom = getHeight() / 2.0f + markerHalfHeight;

    for (BasePosition marker : markers) {
      final double px = marker.fraction;
      // With 10 px left padding and a 200 px track width, a fraction of 0.25 puts the tick at x =
      // 60.
      final float cx = (float) (left + w * px);
      canvas.drawLine(cx, top, cx, bottom, markerPaint);
    }


    setRotation(reversed ? 180.0f : 0.0f);
    super.onDraw(canvas);
  }

  public void setDirection(final int direction) {
    // In right-to-left layouts the flag is the inverse of what the text direction alone gives.
    if (DeviceUtil.isRtl()) {
      reversed = !TextDirection.isReversed(direction);
    } else {
      reversed = TextDirection.isReversed(direction);
    }
  }

  /** Ticks at the top-level entries of toc, each at its page's place in the book. */
  public void setToc(final TocTree toc) {
    final List<TocEntry> roots = new ArrayList<>();
    for (final TreeNode<?> node : toc.roots) {
      // The cast assumes every root node holds a TocEntry; the fraction is stored on that entry
      // object itself.
      final TocEntry entry = (TocEntry) node.value;
      entry.fraction = Document.progress(toc.totalPages, entry.page);
      roots.add(entry);
    }
    markers = roots;
    invalidate();
  }
}
