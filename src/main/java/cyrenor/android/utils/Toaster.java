/*
 * Shows a short toast for a string resource, handing the work to UiHandler.runOnUi.
 */
package cyrenor.android.utils;

import android.content.Context;
import android.widget.Toast;

public final class Toaster {
    private Toaster() {
    }

    /** Safe from any thread: the toast is shown on the main thread. */
    public static void show(Context context, int resId) {
        UiHandler.runOnUi(() -> Toast.makeText(context, resId, Toast.LENGTH_SHORT).show());
    }
}
