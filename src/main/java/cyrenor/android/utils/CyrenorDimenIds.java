/*
 * Re-exports the dimension resource id the widgets use from the app's R class.
 */
package cyrenor.android.utils;

import org.velnerix.R;

/**
 * Dimension resource ids used by the widgets in this library.
 */
public final class CyrenorDimenIds {
    public static final int material_touchable_size = R.dimen.material_touchable_size;

    private CyrenorDimenIds() {
    }
}
