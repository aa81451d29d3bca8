/*
 * Maps options-menu ids to sort orders and stores the chosen order under a key built from the list
 * mode. The order goes to preferences for the long term and to a saved-state Bundle across
 * recreation. load prefers a restored order over the stored one.
 */
package org.velnerix.library;

import android.content.SharedPreferences;
import android.os.Bundle;

import org.velnerix.R;
import org.velnerix.book.LangInfo;

/**
 * Sort orders of a library list, each tied to its options-menu item. The chosen order is saved
 * per list mode.
 */
public enum SortOrder {
    NAME(R.id.sort_name),
    AUTHOR(R.id.sort_author),
    FORMAT(R.id.sort_format),
    READ_TIME(R.id.sort_read_time),
    ADD_TIME(R.id.sort_add_time);

    /**
     * The key is this prefix followed by the mode's name; for example, AUTHOR chosen in DIR mode
     * is stored as library_sort_DIR = AUTHOR.
     */
    private static final String KEY = "library_sort_";
    private static final String STATE_KEY = "library_sort_state_";

    public final int menuId;

    SortOrder(int menuId) {
        this.menuId = menuId;
    }

    public boolean isAny(SortOrder... orders) {
        for (SortOrder o : orders) {
            if (o == this) {
                return true;
            }
        }
        return false;
    }

    /**
     * The order picked by a menu click, or null when the id is not a sort item.
     */
    public static SortOrder fromMenuId(int menuId) {
        for (SortOrder o : values()) {
            if (o.menuId == menuId) {
                return o;
            }
        }
        return null;
    }

    public static void save(SharedPreferences prefs, LangInfo doc, SortOrder order) {
        // Nothing is saved without a mode to key it by or an order to store.
        if (doc == null || doc.getMode() == null || order == null) {
            return;
        }
        prefs.edit().putString(KEY + doc.getMode().name(), order.name()).apply();
    }

    /**
     * A restored order wins; otherwise the order saved for the doc's mode, or NAME.
     */
    public static SortOrder load(SharedPreferences prefs, LangInfo doc, SortOrder restored) {
        if (restored != null) {
            return restored;
        }
        if (doc == null || doc.getMode() == null) {
            return NAME;
        }
        // An unknown or missing name comes back as NAME through parse.
        return parse(prefs.getString(KEY + doc.getMode().name(), null));
    }

    public static void saveState(Bundle outState, LangInfo doc, SortOrder order) {
        if (doc == null || doc.getMode() == null || order == null) {
            return;
        }
        outState.putString(STATE_KEY + doc.getMode().name(), order.name());
    }

    /**
     * The order saved by saveState for the doc's mode, or null.
     */
    public static SortOrder restore(Bundle savedState, LangInfo doc) {
        if (doc == null || doc.getMode() == null) {
            return null;
        }
        // savedState must not be null here; unlike load, a missing entry gives null, so the caller
        // can fall back to the stored order.
        final String name = savedState.getString(STATE_KEY + doc.getMode().name());
        return name == null ? null : parse(name);
    }

    /**
     * Matches enum names exactly, so a stored name that no constant carries any more falls back to
     * NAME.
     */
    private static SortOrder parse(String name) {
        if (name != null) {
            for (SortOrder o : values()) {
                if (o.name().equals(name)) {
                    return o;
                }
            }
        }
        return NAME;
    }
}
