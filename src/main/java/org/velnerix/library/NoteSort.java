/*
 * Maps note sort orders to menu item ids and stores the chosen order per note group in
 * SharedPreferences. The key is a fixed prefix plus the group's pref key, and the value is the
 * constant's name(). load and save must therefore build the key the same way, and a stored name
 * that matches no constant falls back to TIME.
 */
package org.velnerix.library;

import android.content.SharedPreferences;

import org.velnerix.R;

import org.velnerix.book.NoteGroup;

import cyrenor.android.utils.L;

public enum NoteSort {
    TIME(R.id.f1),
    POSITION(R.id.f_),
    BOOK(R.id.ez),
    TYPE(R.id.fc);

    private final static NoteSort DEFAULT = TIME;
    public final int menuId;

    NoteSort(int menuId) {
        this.menuId = menuId;
    }

    /**
     * Returns null when the id matches no constant, so callers must check the result.
     */
    public static NoteSort fromMenuId(int id) {
        final NoteSort sort;

        if (id == TIME.menuId) {
            sort = TIME;
        } else if (id == POSITION.menuId) {
            sort = POSITION;
        } else if (id == BOOK.menuId) {
            sort = BOOK;
        } else if (id == TYPE.menuId) {
            sort = TYPE;
        } else {
            sort = null;
        }

        return sort;
    }

    public static NoteSort load(SharedPreferences sharedPreferences, NoteGroup group) {
        NoteSort sort = null;

        final String name = sharedPreferences.getString("org.velnerix.note.sort" + group.getPrefKey(), null);
        if (name != null) {
            try {
                // valueOf throws for a stored name that no constant has; the error is logged and
                // the default is used below.
                sort = valueOf(name);
            } catch (Throwable t) {
                L.logError(new IllegalStateException(t));
            }
        }

        if (sort == null) {
            sort = DEFAULT;
        }

        return sort;
    }

    public static void save(SharedPreferences sharedPreferences, NoteGroup group, NoteSort sort) {
        // A null group or sort leaves the stored preference untouched.
        if (group == null || sort == null) {
            return;
        }

        String groupName = group.getPrefKey();

        // apply() writes asynchronously, but the in-memory preferences already hold the new value,
        // so an immediate load sees it.
        sharedPreferences.edit().putString(
                "org.velnerix.note.sort" + groupName, sort.name()
        ).apply();
    }
}
