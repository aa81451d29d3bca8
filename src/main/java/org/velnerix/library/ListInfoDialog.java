/*
 * Builds a plain alert dialog that describes a list location from its LangInfo chain.
 */
package org.velnerix.library;

import android.app.Activity;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import org.velnerix.R;
import org.velnerix.book.LangInfo;
import org.velnerix.search.InfoDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The list's info: which list it is and the way from its top to the current place.
 */
public class ListInfoDialog {

    public static void show(Activity activity, LangInfo current) {
        final List<String> names = new ArrayList<>();
        // Walks up through getParent and inserts each name at the front, so the root comes first,
        // e.g. "A / B / C" for a location C under B under root A.
        for (LangInfo d = current; d != null; d = d.getParent()) {
            // Levels without a name fall back to the label of their mode.
            names.add(0, d.getName() != null ? d.getName() : InfoDialog.modeLabel(activity, d.getMode()));
        }

        final StringBuilder sb = new StringBuilder(TextUtils.join(" / ", names));
        final int count = InfoDialog.docsCount(activity, current);
        // The count line is left out when docsCount gives 0 or less.
        if (count > 0) {
            sb.append('\n').append(activity.getString(R.string.info_docs_count, count));
        }

        // The title names the root's mode; current must not be null, since getRoot is called on
        // it.
        new AlertDialog.Builder(activity)
                .setTitle(InfoDialog.modeLabel(activity, current.getRoot().getMode()))
                .setMessage(sb)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
