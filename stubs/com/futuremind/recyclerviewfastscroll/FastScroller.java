/*
 * Only vertical lists are followed here, through the RecyclerView's vertical scroll range, extent
 * and offset, while the library's FastScroller also handles horizontal lists through its
 * orientation. The constructor only passes attrs on to LinearLayout, whereas the library also
 * reads its own handle and bubble styling attributes from them.
 */
package com.futuremind.recyclerviewfastscroll;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.futuremind.recyclerviewfastscroll.viewprovider.ScrollerViewProvider;

/**
 * Stand-in for the FutureMind fast-scroll library's FastScroller (vertical lists): a strip beside
 * a RecyclerView with a handle that follows the scroll position and can be dragged to jump through
 * the list, and a bubble that shows the adapter's section title (SectionTitleProvider) while
 * dragging. It stays hidden while the list fits on the screen.
 */
public class FastScroller extends LinearLayout {
    private RecyclerView recyclerView;
    private ScrollerViewProvider viewProvider;
    private View handle;
    private View bubble;
    private TextView bubbleTextView;
    private boolean dragging;

    public FastScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setClipChildren(false);
    }

    public boolean isVertical() {
        return getOrientation() == HORIZONTAL;
    }

    public void setViewProvider(ScrollerViewProvider viewProvider) {
        removeAllViews();
        this.viewProvider = viewProvider;
        viewProvider.setFastScroller(this);
        bubble = viewProvider.provideBubbleView(this);
        handle = viewProvider.provideHandleView(this);
        bubbleTextView = viewProvider.provideBubbleTextView();
        addView(bubble);
        addView(handle);
        handle.setOnTouchListener((v, event) -> onHandleTouch(event));
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView rv, int newState) {
                if (viewProvider == null || dragging) {
                    return;
                }
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    viewProvider.onScrollStarted();
                } else if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    viewProvider.onScrollFinished();
                }
            }

            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                updateVisibility();
                if (!dragging) {
                    setPosition(scrollProportion());
                }
            }
        });
    }

    private void updateVisibility() {
        final boolean scrollable = recyclerView.computeVerticalScrollRange()
                > recyclerView.computeVerticalScrollExtent();
        setVisibility(scrollable ? VISIBLE : INVISIBLE);
    }

    private float scrollProportion() {
        final int range = recyclerView.computeVerticalScrollRange()
                - recyclerView.computeVerticalScrollExtent();
        return range <= 0 ? 0f : recyclerView.computeVerticalScrollOffset() / (float) range;
    }

    private boolean onHandleTouch(MotionEvent event) {
        if (viewProvider == null || recyclerView == null || recyclerView.getAdapter() == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = true;
                viewProvider.onHandleGrabbed();
                return true;
            case MotionEvent.ACTION_MOVE:
                final float y = event.getRawY() - rawTop() - handle.getHeight() / 2f;
                final float proportion = Math.max(0f, Math.min(1f, y / (getHeight() - handle.getHeight())));
                setPosition(proportion);
                scrollTo(proportion);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                viewProvider.onHandleReleased();
                return true;
            default:
                return false;
        }
    }

    private float rawTop() {
        final int[] location = new int[2];
        getLocationOnScreen(location);
        return location[1];
    }

    private void scrollTo(float proportion) {
        final int count = recyclerView.getAdapter().getItemCount();
        if (count == 0) {
            return;
        }
        final int position = Math.min(count - 1, (int) (proportion * count));
        final RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
        if (lm instanceof LinearLayoutManager) {
            ((LinearLayoutManager) lm).scrollToPositionWithOffset(position, 0);
        } else {
            recyclerView.scrollToPosition(position);
        }
        if (recyclerView.getAdapter() instanceof SectionTitleProvider && bubbleTextView != null) {
            bubbleTextView.setText(((SectionTitleProvider) recyclerView.getAdapter()).getSectionTitle(position));
        }
    }

    private void setPosition(float proportion) {
        if (handle == null) {
            return;
        }
        final float handleY = proportion * (getHeight() - handle.getHeight());
        handle.setY(handleY);
        final float bubbleY = handleY + viewProvider.getBubbleOffset();
        bubble.setY(Math.max(0f, Math.min(getHeight() - bubble.getHeight(), bubbleY)));
    }
}
