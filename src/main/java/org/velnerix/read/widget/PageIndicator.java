/*
 * Shows the indicator value from preferences in an overlay and hides it either at once or after
 * one second. All calls are expected on the UI thread, which debug builds check. hideTask marks
 * the single delayed hide that is still allowed to act.
 */
package org.velnerix.read.widget;

import android.view.View;
import android.widget.TextView;

import org.velnerix.R;

import org.velnerix.App;
import org.velnerix.pref.Prefs;

import cyrenor.android.utils.UiHandler;

public class PageIndicator {

    private Runnable hideTask;
    private final View overlay;
    private final TextView valueText;

    public PageIndicator(ReadOverlay o) {
        overlay = o.findViewById(R.id.a_i);
        valueText = o.findViewById(R.id.a_j);
    }

    public void hide(boolean immediately) {
        if (App.DEBUG) {
            UiHandler.checkUiThread();
        }

        if (immediately) {
            overlay.setVisibility(View.GONE);
            hideTask = null;
            return;
        }

        // Each call replaces any earlier task, so only the latest hide acts; show or an immediate
        // hide set the field to null, so a pending task then does nothing.
        hideTask = new Runnable() {
            @Override
            public void run() {
                // Skip if a later show or hide replaced this task.
                if (hideTask != this) {
                    return;
                }
                overlay.setVisibility(View.GONE);
            }
        };
        UiHandler.postDelayed(hideTask, 1000L);
    }

    public void show() {
        if (App.DEBUG) {
            UiHandler.checkUiThread();
        }

        overlay.setVisibility(View.VISIBLE);
        valueText.setText(String.valueOf(Prefs.get().indicatorValue));
        hideTask = null;
    }
}
