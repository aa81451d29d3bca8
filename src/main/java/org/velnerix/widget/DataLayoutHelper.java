/*
 * Switches one container between a message, an action button and a delayed progress indicator, and
 * also controls a separate empty view. All of these views are looked up by id from the view passed
 * to the constructor. Each show method first hides the inner views and then turns on only what it
 * needs. showProgress does not show progress at once: it posts a runnable with a 1000 ms delay and
 * keeps it in pendingRunnable. A later call that clears that field makes the posted runnable do
 * nothing, so a load that ends within a second never shows progress.
 */
package org.velnerix.widget;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.velnerix.R;

import org.velnerix.App;

import cyrenor.android.utils.L;
import cyrenor.android.utils.CyrenorUtils;

public class DataLayoutHelper {
    private View progressView;

    private View contentView;
    private TextView titleView;
    private TextView messageView;
    private Button actionButton;

    private View emptyView;

    /**
     * The progress runnable that has been posted and has not yet run; null when none is waiting or
     * the wait was cancelled.
     */
    private Runnable pendingRunnable;
    /**
     * This field and messageText are read when the runnable runs, not when it is posted, so a
     * second showProgress call during the delay changes what the first post shows.
     */
    private int progressTitleRes;
    private String messageText;

    public DataLayoutHelper(View v) {
        contentView = v.findViewById(R.id.h0);
        progressView = v.findViewById(R.id.h4);

        titleView = v.findViewById(R.id.h3);
        actionButton = v.findViewById(R.id.h1);
        messageView = v.findViewById(R.id.h2);
        emptyView = v.findViewById(R.id.gz);

        // Only the inner views start gone; contentView and emptyView keep the visibility they have
        // in the layout.
        hideAll();
    }

    private void hideAll() {
        progressView.setVisibility(View.GONE);
        titleView.setVisibility(View.GONE);
        actionButton.setVisibility(View.GONE);
        messageView.setVisibility(View.GONE);
    }

    public void hideContent() {
        contentView.setVisibility(View.INVISIBLE);
        // Cancels any progress that is still waiting to appear.
        pendingRunnable = null;

        // The empty view comes back only if a show method made it INVISIBLE; an empty view that is
        // GONE stays GONE.
        if (emptyView.getVisibility() == View.INVISIBLE) {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    public void showMessage(int msgResId) {
        showMessageWithTitleRes(msgResId, 0);
    }

    /**
     * A titleResId of 0 means no title, and in showMessageWithTitle a msgResId of 0 means no
     * message.
     */
    public void showMessageWithTitleRes(int msgResId, int titleResId) {
        String title = titleResId == 0 ? null : CyrenorUtils.getString(titleResId);
        showMessageWithTitle(msgResId, title);
    }

    public void showMessageWithTitle(int msgResId, String title) {
        String msg = msgResId == 0 ? null : CyrenorUtils.getString(msgResId);

        showText(msg, title);
    }

    public void showText(String msg, String title) {
        hideAll();

        emptyView.setVisibility(View.INVISIBLE);
        pendingRunnable = null;

        // msg is placed in titleView and title in messageView; a null argument leaves its view
        // gone.
        if (msg != null) {
            titleView.setText(msg);
            titleView.setVisibility(View.VISIBLE);
        }
        if (title != null) {
            messageView.setText(title);
            messageView.setVisibility(View.VISIBLE);
        }

        contentView.setVisibility(View.VISIBLE);
    }

    public void showAction(String text, String actionText, View.OnClickListener listener) {
        hideAll();

        emptyView.setVisibility(View.INVISIBLE);
        pendingRunnable = null;

        titleView.setText(text);
        titleView.setVisibility(View.VISIBLE);
        actionButton.setVisibility(View.VISIBLE);

        actionButton.setText(actionText);
        // The listener stays on the button after later calls hide it.
        actionButton.setOnClickListener(listener);

        contentView.setVisibility(View.VISIBLE);
    }

    /**
     * pendingRunnable is not cleared here, so progress posted before this call still appears when
     * its delay ends.
     */
    public void hideLayouts() {
        emptyView.setVisibility(View.INVISIBLE);
        contentView.setVisibility(View.INVISIBLE);
        progressView.setVisibility(View.GONE);
    }

    public void showProgress(int title, String message, boolean hideEmpty) {
        if (App.DEBUG) {
            L.log("DataLayoutHelper showProgress");
        }

        if (hideEmpty) {
            emptyView.setVisibility(View.INVISIBLE);
        }

        progressTitleRes = title;
        messageText = message;

        // While a runnable is waiting, a repeat call posts nothing and only updates the two
        // fields, so the first post's timer still decides when progress appears.
        if (pendingRunnable == null) {
            pendingRunnable = new Runnable() {
                @Override
                public void run() {
                    if (pendingRunnable == this) {
                        // за время ожидания показ прогресса не отменили
                        pendingRunnable = null;

                        hideAll();

                        progressView.setVisibility(View.VISIBLE);
                        if (progressTitleRes == 0) {
                            titleView.setVisibility(View.GONE);
                        } else {
                            // Here the title is a string resource id, and 0 means no title.
                            titleView.setText(progressTitleRes);
                            titleView.setVisibility(View.VISIBLE);
                        }

                        if (messageText == null) {
                            messageView.setVisibility(View.GONE);
                        } else {
                            messageView.setText(messageText);
                            messageView.setVisibility(View.VISIBLE);
                        }

                        contentView.setVisibility(View.VISIBLE);
                    }
                }
            };

            progressView.postDelayed(pendingRunnable, 1000);
        }
    }

    public void showProgressWithTitle(int titleResId, boolean hideEmpty) {
        showProgress(titleResId, null, hideEmpty);
    }

    public void showProgressDefault(boolean hideEmpty) {
        showProgress(0, null, hideEmpty);
    }
}
