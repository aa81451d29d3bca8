/*
 * Mirrors the spread page mode for right-to-left reading. The book's start sits at the end of the
 * scroll range, so the jumps to start and end swap their scroll targets, and a swipe with a
 * positive distance counts as going back. Positions stay clamped to 0..range. A page is drawn by
 * moving the GL canvas to the scroll position. A crop rect is mapped through the view canvas with
 * its left edge pinned to 0.
 */
package org.velnerix.read.pagemode;

import android.graphics.RectF;

import org.velnerix.pref.ViewPrefs;
import org.velnerix.read.ReadActivity;
import org.velnerix.read.gl.GlCanvas;
import org.velnerix.read.widget.ReadSurface;

import cyrenor.android.utils.MathUtils;

/**
 * Pages turned side by side from right to left: the start of the book is at the end of the scroll
 * range, and a positive scroll distance goes back.
 */
class PagesModeSpreadRtl extends PagesModeSpread {

  public PagesModeSpreadRtl(final ReadActivity activity,
                            final ReadSurface readSurface, boolean scalable,
                            final ViewPrefs viewPrefs) {
    // Delegates with spreadAllowed set to true, so a mode built through this constructor always
    // allows spreads.
    this(activity, readSurface, scalable, true, viewPrefs);
  }

  PagesModeSpreadRtl(final ReadActivity activity, final ReadSurface readSurface, final boolean scalable,
                     final boolean spreadAllowed, final ViewPrefs viewPrefs) {
    super(activity, readSurface, scalable, spreadAllowed, viewPrefs);
  }

  @Override
  protected void scrollToStart() {
    // Duration 0 makes this an instant jump: it starts at 0 and ends at x = getScrollRange().
    scroller.startScroll(0, 0, getScrollRange(), 0, 0);
  }

  @Override
  protected int clampPosition(final int initX, final float p) {
    // Clamps to [0, range]; the cast truncates toward zero. With range 1000, initX 900 and p
    // 250.7, the result is 1000.
    return MathUtils.clamp(initX + (int) p, 0, getScrollRange());
  }

  @Override
  protected void scrollToEnd() {
    // Also an instant jump: it starts at getScrollRange() and ends at x = 0.
    scroller.startScroll(getScrollRange(), 0, -getScrollRange(), 0, 0);
  }

  @Override
  protected void showPage(final GlCanvas canvas, final int position) {
    // Only the x coordinate follows the scroll position; drawTop alone sets the vertical place.
    canvas.moveTo(position, drawTop);
  }

  @Override
  protected RectF computeDrawRect(final RectF pageRect, final RectF cropRect) {
    final RectF cropU = new RectF(cropRect);

    // The left terms cancel, so left always becomes 0 and only top keeps its offset from the page
    // top.
    cropU.offsetTo(cropU.left - pageRect.left - (cropU.left - pageRect.left), cropU.top
        - pageRect.top);

    // cropU is a copy of cropRect, so the caller's rect is not changed by the offset or by this
    // mapping into view coordinates.
    view.getCanvas().mapRect(cropU);
    return cropU;
  }

  @Override
  protected boolean isSwipeBack(final float distanceX) {
    // A positive distanceX counts as going back and a negative one as going forward.
    return distanceX > 0;
  }

  @Override
  protected boolean isSwipeForward(final float distanceX) {
    // A distance of zero counts as neither back nor forward, so such a swipe turns no page.
    return distanceX < 0;
  }
}
