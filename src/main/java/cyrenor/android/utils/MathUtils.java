/*
 * Clamps ints and floats into the range [min, max].
 */
package cyrenor.android.utils;

public final class MathUtils {
    private MathUtils() {
    }

    public static int clamp(int value, int min, int max) {
        // For example, clamp(12, 0, 10) gives 10. If min is greater than max, the result is min.
        return Math.max(min, Math.min(max, value));
    }

    public static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }
}
