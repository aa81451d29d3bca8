/*
 * Hides or restores the system bars of an activity's window according to the immersive and
 * fullscreen preferences, and reports the display size in dp. An instance holds one window, its
 * decor view and at most one pending auto-hide task. scheduleAutoHide posts a delayed hide, and
 * applyImmersive either defers to that task or cancels it and applies the flags at once.
 */
package org.velnerix.read.widget;

import android.app.Activity;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Method;

import org.velnerix.pref.Prefs;

import cyrenor.android.utils.Size;
import cyrenor.android.utils.CyrenorUtils;
import cyrenor.android.utils.UiHandler;

public class ImmersiveModeHelper {
  private final Window window;
  private final View decorView;
  /**
   * A posted task acts only while it is still this reference, so nulling or replacing it turns
   * older posts into no-ops without removing them from the handler.
   */
  private Runnable pendingHide;

  public ImmersiveModeHelper(Activity activity) {
    window = activity.getWindow();
    decorView = window.getDecorView();
  }

  static void hideSystemUi(View decorView) {
    applyImmersiveFlags(decorView);
  }

  /**
   * Below KitKat nothing is set, because the sticky immersive flag exists only from there on.
   */
  private static void applyImmersiveFlags(View decorView) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      decorView.setSystemUiVisibility(
          View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
              | View.SYSTEM_UI_FLAG_FULLSCREEN
              | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
              | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
              | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
              | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    }
  }

  public static Size getDisplaySize(Activity activity) {
    final Display display = activity.getWindowManager().getDefaultDisplay();

    int width;
    int height;

    // In multi-window mode, which can be queried only from N, the app-area size replaces the full
    // physical size.
    boolean inMultiscreen =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && activity.isInMultiWindowMode();

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      Point displaySize = new Point();
      if (inMultiscreen) {
        display.getSize(displaySize);
      } else {
        display.getRealSize(displaySize);
      }
      height = displaySize.y;
      width = displaySize.x;
    } else {
      // Older versions read the raw size by reflection and fall back to the app-area size if
      // either lookup or invoke fails.
      try {
        final Method mGetRawH = Display.class.getMethod("getRawHeight");
        final Method mGetRawW = Display.class.getMethod("getRawWidth");
        width = (Integer) mGetRawW.invoke(display);
        height = (Integer) mGetRawH.invoke(display);
      } catch (Exception e) {
        width = display.getWidth();
        height = display.getHeight();
      }
    }

    // The returned Size is in dp, not pixels.
    int roundHeight = CyrenorUtils.pxToDp(height);
    int roundWidth = CyrenorUtils.pxToDp(width);

    return new Size(roundWidth, roundHeight);
  }

  public static void setImmersive(Activity activity, boolean force) {
    ImmersiveModeHelper helper = new ImmersiveModeHelper(activity);
    helper.applyImmersive(force);
  }

  public static void applyImmersiveMode(Window window, View decorView, boolean forceHide) {
    if (Prefs.get().immersiveMode
        || Prefs.get().fullscreenMode) {
      window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        // Unlike applyImmersiveFlags, this set lacks SYSTEM_UI_FLAG_HIDE_NAVIGATION, so the
        // navigation bar stays visible on the forced path.
        if (forceHide) {
          decorView.setSystemUiVisibility(
              View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                  View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                  View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                  View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                  View.SYSTEM_UI_FLAG_FULLSCREEN);
        } else {
          applyImmersiveFlags(decorView);
        }
      }
    } else {
      window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
      }
    }
  }

  public void scheduleAutoHide() {
    if (!Prefs.get().immersiveMode) {
      return;
    }

    pendingHide = new Runnable() {
      @Override
      public void run() {
        if (this != pendingHide) {
          return;
        }

        hideSystemUi(decorView);

        pendingHide = null;
      }
    };

    // A second call within the 2000 ms replaces pendingHide, so only the newest task hides the
    // bars.
    UiHandler.postDelayed(pendingHide, 2000);
  }

  public void applyImmersive(boolean forceHide) {
    // A non-forced call leaves a pending auto-hide to do the work. Otherwise the pending task is
    // cancelled by nulling the reference, and the flags apply now.
    if (!forceHide && pendingHide != null) {
      return;
    }
    pendingHide = null;
    applyImmersiveMode(window, decorView, forceHide);
  }
}
