/*
 * Two layouts, each with a base column count, plus process-wide flags that scale that count.
 * RuriAdapter reads the stored choice through load and sets the grid's span count from
 * getSpanCount; save stores the constant's name.
 */
package org.velnerix.library;

import android.content.SharedPreferences;

import org.velnerix.R;

/**
 * How the document cards of a list are laid out: one card per row, or a grid. The column count
 * also follows the device: tablets get twice the columns, except in multi-window mode (multiWindow).
 */
public enum Grouping {
    LIST(R.id.grouping_list, 1),
    GRID(R.id.grouping_grid, 2);

    private static final String KEY = "library_grouping";

    /** True while the activity is in multi-window mode. */
    public static boolean multiWindow;
    /** True on tablets. */
    public static boolean tablet;

    public final int menuId;
    private final int columns;

    Grouping(int menuId, int columns) {
        this.menuId = menuId;
        this.columns = columns;
    }

    public int getSpanCount() {
        // For example, GRID on a tablet outside multi-window gives 4 columns and LIST gives 2;
        // with multiWindow on they fall back to 2 and 1.
        return tablet && !multiWindow ? columns * 2 : columns;
    }

    public static Grouping fromMenuId(int menuId) {
        for (Grouping g : values()) {
            if (g.menuId == menuId) {
                return g;
            }
        }
        // A menu id that matches neither constant gives null.
        return null;
    }

    public static void save(SharedPreferences prefs, Grouping grouping) {
        prefs.edit().putString(KEY, grouping.name()).apply();
    }

    public static Grouping load(SharedPreferences prefs) {
        // Anything other than the stored name GRID, including no value at all, gives LIST.
        return GRID.name().equals(prefs.getString(KEY, null)) ? GRID : LIST;
    }
}
