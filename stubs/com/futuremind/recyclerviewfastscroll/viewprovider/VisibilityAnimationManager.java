package com.futuremind.recyclerviewfastscroll.viewprovider;

import android.view.View;

/**
 * Stand-in for the FutureMind fast-scroll library: shows a view at once (fading in) and hides it
 * after hideDelay ms (fading out, then INVISIBLE).
 */
public class VisibilityAnimationManager {
    private static final long FADE_MS = 150;

    protected final View view;
    protected final int hideDelay;
    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            view.animate().alpha(0f).setDuration(FADE_MS)
                    .withEndAction(() -> view.setVisibility(View.INVISIBLE));
        }
    };

    protected VisibilityAnimationManager(View view, int hideDelay) {
        this.view = view;
        this.hideDelay = hideDelay;
    }

    public void show() {
        view.removeCallbacks(hideRunnable);
        view.animate().cancel();
        if (view.getVisibility() != View.VISIBLE) {
            view.setAlpha(0f);
            view.setVisibility(View.VISIBLE);
        }
        view.animate().alpha(1f).setDuration(FADE_MS);
    }

    public void hide() {
        view.removeCallbacks(hideRunnable);
        if (hideDelay > 0) {
            view.postDelayed(hideRunnable, hideDelay);
        } else {
            hideRunnable.run();
        }
    }

    public static class Builder {
        private final View view;
        private int hideDelay = 1000;

        public Builder(View view) {
            this.view = view;
        }

        public Builder withHideDelay(int hideDelay) {
            this.hideDelay = hideDelay;
            return this;
        }

        public VisibilityAnimationManager build() {
            return new VisibilityAnimationManager(view, hideDelay);
        }
    }
}
