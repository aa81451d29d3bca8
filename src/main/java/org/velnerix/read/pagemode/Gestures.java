/*
 * Maps a tap to an action id from a static layout that setLayout stores and reset clears; actionAt
 * picks one of nine grid cells from the tap position.
 */
package org.velnerix.read.pagemode;

import org.velnerix.R;
import org.velnerix.pref.h4.PageDirection;

import cyrenor.android.utils.Size;

/**
 * The tap zones of the reader: a 3x3 grid over the surface. Along the page direction the first
 * third turns back (R.id.eb) and the last third forward (R.id.ea), mirrored for RTL; the centre
 * opens the settings (R.id.fm) and the rest of the middle band the reader's menu (R.id.read_menu).
 */
public class Gestures {
    public enum GestureType {
        BEGIN_PRESS, MIDDLE_PRESS, SINGLE_PRESS, LONG_PRESS, MOVE, FINGER_DOWN
    }

    private static PageDirection direction;
    private static Size size;

    /** Forgets the layout until the next setLayout. */
    public static void reset() {
        direction = null;
        size = null;
    }

    public static void setLayout(PageDirection pageDirection, Size surfaceSize) {
        direction = pageDirection;
        size = surfaceSize;
    }

    /** The action id of the zone at x, y; 0 without a layout. */
    static int actionAt(float x, float y, boolean rtl) {
        final Size s = size;
        if (s == null || direction == null) {
            return 0;
        }
        // Cells are clamped to 0..2, so taps at or past an edge stay in the outer cells: x 650 on
        // a 900 px width gives 3*650/900 = 2.16, column 2.
        final int col = Math.max(0, Math.min(2, (int) (3 * x / s.width())));
        final int row = Math.max(0, Math.min(2, (int) (3 * y / s.height())));
        final boolean vertical = direction == PageDirection.VERTICAL;
        // The position along the reading direction is the row for vertical pages, otherwise the
        // column, reversed when rtl so that column 2 counts as 0.
        final int along = vertical ? row : rtl ? 2 - col : col;
        if (along != 1) {
            return along == 0 ? R.id.eb : R.id.ea;
        }
        return (vertical ? col : row) == 1 ? R.id.fm : R.id.read_menu;
    }
}
