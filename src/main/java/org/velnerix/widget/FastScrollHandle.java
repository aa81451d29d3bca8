/*
 * Supplies the bubble view and handle view for a RecyclerView fast scroller, built in code. The
 * bubble is a round, translucent circle with centred white text, and the handle is a translucent
 * drawable; both start invisible. The behaviour methods wrap the bubbleView and handleView fields,
 * which are set by the view methods, so they rely on those views having been created first.
 */
package org.velnerix.widget;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.futuremind.recyclerviewfastscroll.Utils;
import com.futuremind.recyclerviewfastscroll.viewprovider.DefaultBubbleBehavior;
import com.futuremind.recyclerviewfastscroll.viewprovider.ScrollerViewProvider;
import com.futuremind.recyclerviewfastscroll.viewprovider.ViewBehavior;
import com.futuremind.recyclerviewfastscroll.viewprovider.VisibilityAnimationManager;

import org.velnerix.R;

public class FastScrollHandle extends ScrollerViewProvider {

    /**
     * Set by provideBubbleView and null until it runs; provideBubbleTextView returns this same
     * view.
     */
    private TextView bubbleView;
    private View handleView;

    /**
     * The intrinsic size lets the oval report the given width and height when it is used as a
     * background.
     */
    private static ShapeDrawable createOval(int width, int height, int color) {
        ShapeDrawable oval = new ShapeDrawable(new OvalShape());
        oval.setIntrinsicHeight(height);
        oval.setIntrinsicWidth(width);
        oval.getPaint().setColor(color);
        return oval;
    }

    @Override
    public TextView provideBubbleTextView() {
        return bubbleView;
    }

    @Override
    public View provideBubbleView(ViewGroup parent) {
        bubbleView = new TextView(getContext());

        // The bubble is a square of this dimension, so its oval background is a circle.
        int size = getContext().getResources().getDimensionPixelSize(R.dimen.e1);
        bubbleView.setLayoutParams(new ViewGroup.LayoutParams(size, size));

        Drawable background = createOval(size, size, androidx.core.content.ContextCompat.getColor(getContext(), R.color.cf));
        // An alpha of 190 out of 255 leaves the bubble about 75% opaque; the handle below uses
        // 160, about 63%.
        background.setAlpha(190);
        Utils.setBackground(bubbleView, background);
        bubbleView.setVisibility(View.INVISIBLE);
        bubbleView.setGravity(Gravity.CENTER);
        bubbleView.setTextColor(androidx.core.content.ContextCompat.getColor(getContext(), android.R.color.white));
        return bubbleView;
    }


    @Override
    public View provideHandleView(ViewGroup parent) {
        handleView = new View(getContext());
        int size = getContext().getResources().getDimensionPixelSize(R.dimen.e3);
        handleView.setLayoutParams(new ViewGroup.LayoutParams(size, size));

        Drawable drawable = androidx.core.content.ContextCompat.getDrawable(getContext(), R.drawable.fk);
        drawable.setAlpha(160);
        Utils.setBackground(handleView, drawable);
        handleView.setVisibility(View.INVISIBLE);
        return handleView;
    }

    /**
     * Offset that centres the bubble on the handle. Heights are used when the scroller is vertical, widths
     * otherwise. Example: handle 40 and bubble 80 give 20 - 40 = -20.
     */
    @Override
    public int getBubbleOffset() {
        float offsetScrollBar;
        int offsetPopup;
        if (getScroller().isVertical()) {
            offsetScrollBar = handleView.getHeight() / 2.0f;
            offsetPopup = bubbleView.getHeight();
        } else {
            offsetScrollBar = handleView.getWidth() / 2.0f;
            offsetPopup = bubbleView.getWidth();
        }
        return (int) (offsetScrollBar - offsetPopup / 2f);
    }

    @Override
    protected ViewBehavior provideBubbleBehavior() {
        // A hide delay of 0 makes the bubble start hiding as soon as it is told to.
        return new DefaultBubbleBehavior(new VisibilityAnimationManager.Builder(bubbleView).withHideDelay(0).build());
    }

    @SuppressLint("ResourceType")
    @Override
    protected ViewBehavior provideHandleBehavior() {
        // The handle waits 2000 ms before hiding, and its show and hide animators are both loaded
        // from R.anim.a6.
        return new FastScrollAnimator(
                new VisibilityAnimationManager.Builder(handleView).withHideDelay(2000).build(),
                new FastScrollAnimator.AnimatorPair.Builder(handleView).
                        setShowAnimRes(R.anim.a6).
                        setHideAnimRes(R.anim.a6).
                        build()
        );
    }
}
