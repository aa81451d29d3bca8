package org.velnerix.search;

import android.app.Activity;
import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import org.velnerix.R;
import org.velnerix.book.LangInfo;

/**
 * The current location's info: its name, what kind of place it is, its path and its number of
 * documents when known.
 */
public class InfoDialog {

    public static void show(Activity activity, LangInfo doc) {
        final StringBuilder sb = new StringBuilder(modeLabel(activity, doc.getMode()));
        // Only file places have a path to show; named entries (authors, collections...) have none.
        if (doc.getPath() != null && doc.getMode() != null && doc.getMode().isAny(LangInfo.Mode.DIR,
                LangInfo.Mode.ARCHIVE, LangInfo.Mode.FOLDER, LangInfo.Mode.SUBFOLDER, LangInfo.Mode.DOWNLOADS,
                LangInfo.Mode.STORAGE)) {
            sb.append('\n').append(doc.getPath());
        }
        if (doc.getDocsCount() > 0) {
            sb.append('\n').append(activity.getString(R.string.info_docs_count, doc.getDocsCount()));
        }

        new AlertDialog.Builder(activity)
                .setTitle(doc.getName() != null ? doc.getName() : modeLabel(activity, doc.getMode()))
                .setMessage(sb)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /** The list kind's label; R.array.info_modes holds one per LangInfo.Mode, in its order. */
    public static String modeLabel(Context context, LangInfo.Mode mode) {
        if (mode == null) {
            return "";
        }
        return context.getResources().getStringArray(R.array.info_modes)[mode.ordinal()];
    }
}
