/*
 * Sets up the layout manager and spacing in the constructor, but wires the fast scroller only in
 * onAttachedToWindow, because only then is the parent, and so the scroller beside the list,
 * reachable.
 */
package org.velnerix.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.futuremind.recyclerviewfastscroll.FastScroller;

import org.velnerix.R;
import org.velnerix.widget.FastScrollHandle;

import cyrenor.android.utils.CyrenorUtils;
import cyrenor.android.utils.widget.SpacingItemDecoration;

/**
 * The library list: a grid (one column unless Grouping says more) with small spacing around the
 * cards. Once attached it joins the fast scroller that sits beside it (R.id.library_fast_scroller).
 */
public class RuriRecycler extends RecyclerView {
    /**
     * Set only once the scroller has been found; while it is false, every attach searches again.
     */
    private boolean scrollerJoined;

    public RuriRecycler(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new GridLayoutManager(context, 1));
        addItemDecoration(new SpacingItemDecoration(CyrenorUtils.paddingSmall));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrollerJoined || !(getParent() instanceof View)) {
            return;
        }
        // Searching from the parent finds a sibling of this list, not only one of its children.
        final FastScroller scroller = ((View) getParent()).findViewById(R.id.library_fast_scroller);
        if (scroller != null) {
            scrollerJoined = true;
            scroller.setViewProvider(new FastScrollHandle());
            scroller.setRecyclerView(this);
        }
    }
}
