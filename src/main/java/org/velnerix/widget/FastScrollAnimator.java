/*
 * Drives a fast-scroll handle's visibility from the scroller's callbacks. It pairs a
 * VisibilityAnimationManager with optional show and hide animators. Starting a scroll or grabbing
 * the handle shows it, and releasing the handle hides it and plays the hide animator. While the
 * handle is held, scroll-finished events leave it visible.
 */
package org.velnerix.widget;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.view.View;

import com.futuremind.recyclerviewfastscroll.viewprovider.ViewBehavior;
import com.futuremind.recyclerviewfastscroll.viewprovider.VisibilityAnimationManager;

/**
 * Combines a scroller with a pair of animators. grabbed is true after onHandleGrabbed() and false after onHandleReleased().
 */
public class FastScrollAnimator implements ViewBehavior {

    /**
     * Holds an optional show AnimatorSet and hide AnimatorSet bound to one view; a resource id of
     * -1 leaves that animator null, and its calls are then skipped.
     */
    static class AnimatorPair {

        private AnimatorSet showAnimator;
        private AnimatorSet hideAnimator;

        protected AnimatorPair(View view, int showAnimRes, int hideAnimRes) {
            if (showAnimRes != -1) {
                // The inflated resource must be an AnimatorSet, or this cast throws
                // ClassCastException.
                this.showAnimator = (AnimatorSet) AnimatorInflater
                        .loadAnimator(view.getContext(), showAnimRes);
                this.showAnimator.setTarget(view);
            }

            if (hideAnimRes != -1) {
                this.hideAnimator = (AnimatorSet) AnimatorInflater
                        .loadAnimator(view.getContext(), hideAnimRes);
                this.hideAnimator.setTarget(view);
            }
        }

        public void show() {
            // The opposite animator is cancelled first so that the two never run on the view at
            // the same time.
            if (hideAnimator != null) {
                hideAnimator.cancel();
            }
            if (showAnimator != null) {
                showAnimator.start();
            }
        }

        public void hide() {
            if (showAnimator != null) {
                showAnimator.cancel();
            }
            if (hideAnimator != null) {
                hideAnimator.start();
            }
        }

        /**
         * A fluent builder: each setter returns the same builder, so calls chain as they do in
         * FastScrollHandle.
         */
        public static class Builder {

            private View view;
            private int showAnimRes;
            private int hideAnimRes;

            public Builder(View view) {
                this.view = view;
            }

            public FastScrollAnimator.AnimatorPair build() {
                return new FastScrollAnimator.AnimatorPair(this.view, this.showAnimRes,
                        this.hideAnimRes);
            }

            public FastScrollAnimator.AnimatorPair.Builder setShowAnimRes(int showAnimRes) {
                this.showAnimRes = showAnimRes;
                return this;
            }

            public FastScrollAnimator.AnimatorPair.Builder setHideAnimRes(int hideAnimRes) {
                this.hideAnimRes = hideAnimRes;
                return this;
            }
        }

    }

    private final AnimatorPair animators;
    /**
     * Shows and hides the handle view itself; its hide delay is set by whoever builds it.
     */
    private final VisibilityAnimationManager scroller;

    private boolean grabbed;

    public FastScrollAnimator(VisibilityAnimationManager scroller, AnimatorPair animators) {
        this.scroller = scroller;
        this.animators = animators;
    }

    @Override
    public void onHandleReleased() {
        // Cleared first so that a scroll-finished event arriving afterwards is free to hide the
        // scroller.
        grabbed = false;
        scroller.hide();
        animators.hide();
    }

    @Override
    public void onScrollStarted() {
        scroller.show();
    }

    @Override
    public void onScrollFinished() {
        // Acts only while grabbed is false, i.e. after onHandleReleased() and before the next onHandleGrabbed().
        if (!grabbed) {
            scroller.hide();
        }
    }

    @Override
    public void onHandleGrabbed() {
        // Set before showing, so scroll-finished events during the drag keep the handle up.
        grabbed = true;
        scroller.show();
        animators.show();
    }
}
