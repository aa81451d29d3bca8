/*
 * Decides what a back press does. It closes an open start drawer, or lets the fragment consume the
 * press, or else requires a second press within 3 seconds; in that last case it returns false so
 * the caller can exit. The toast, timer and last press time persist across calls, so one instance
 * must handle every press.
 */
package org.velnerix.nav;

import android.content.Context;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;

import org.velnerix.R;

import org.velnerix.library.RuriFragment;

public class BackPressGuard {
    private Toast exitToast;
    private CountDownTimer exitTimer;
    private long lastBackMillis = 0L;

    public boolean handleBack(final Context context, DrawerLayout drawer, RuriFragment fragment) {
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
            return true;
        }

        if (fragment != null) {
            if (fragment.onBackPressed()) {
                return true;
            }
        }

        if (exitTimer == null) {
            // Built lazily and only once. For 3 seconds it re-shows the toast each second so the
            // toast stays up longer than LENGTH_SHORT, then cancels it when the timer finishes.
            exitTimer = new CountDownTimer(3000, 1000) {
                public void onTick(long millisUntilFinished) {
                    exitToast.show();
                }

                public void onFinish() {
                    exitToast.cancel();
                }
            };
        }

        // For example, presses at t=0 s and t=2 s differ by 2000 ms, which is under 3000, so the
        // second press returns false; lastBackMillis starts at 0, so the first press ever takes
        // the toast branch.
        long now = System.currentTimeMillis();

        // A second back press within 3 seconds lets the caller exit.
        if (now - lastBackMillis < 3000L) {
            exitTimer.cancel();
            if (exitToast != null) {
                exitToast.cancel();
            }
            return false;
        } else {
            // Each first press creates a new toast before the timer starts, so the timer's onTick
            // always finds one to show.
            exitToast = Toast.makeText(context, R.string.fl, Toast.LENGTH_SHORT);
            exitToast.show();
            exitTimer.start();
            lastBackMillis = now;
            return true;
        }
    }
}
