/*
 * Builds a plain alert that describes one library place. The message stacks the kind label, then
 * the path for file-backed places, then a document count, each on its own line. The count comes
 * from docsCount, which prefers the live total of the library fragment showing that same place
 * over the count stored on the place. modeLabel turns the place's kind into text through a
 * resource array.
 */
package org.velnerix.search;

import android.app.Activity;
import android.content.Context;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.velnerix.R;
import org.velnerix.book.LangInfo;
import org.velnerix.library.RuriFragment;

/**
 * The current location's info: its name, what kind of place it is, its path and its number of
 * documents when known.
 */
public class InfoDialog {

    public static void show(Activity activity, LangInfo doc) {
        // The message always starts with the kind label, which is empty for a null mode, so a
        // place with no mode, path or count gives an empty message.
        final StringBuilder sb = new StringBuilder(modeLabel(activity, doc.getMode()));
        // Only file places have a path to show; named entries (authors, collections...) have none.
        if (doc.getPath() != null && doc.getMode() != null && doc.getMode().isAny(LangInfo.Mode.DIR,
                LangInfo.Mode.ARCHIVE, LangInfo.Mode.FOLDER, LangInfo.Mode.SUBFOLDER, LangInfo.Mode.DOWNLOADS,
                LangInfo.Mode.STORAGE)) {
            sb.append('\n').append(doc.getPath());
        }
        final int count = docsCount(activity, doc);
        // A zero count, as for a place that was never counted, adds no line rather than showing 0.
        if (count > 0) {
            sb.append('\n').append(activity.getString(R.string.info_docs_count, count));
        }

        // An unnamed place is titled by its kind label instead.
        new AlertDialog.Builder(activity)
                .setTitle(doc.getName() != null ? doc.getName() : modeLabel(activity, doc.getMode()))
                .setMessage(sb)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * The documents of place: the count of the library's list when place is its current place and
     * the list has documents (kept while it reloads), else the count that it was listed with.
     */
    public static int docsCount(Activity activity, LangInfo place) {
        // An activity without the support fragment manager cannot host the library fragment, so f
        // is null and the stored count is used.
        final Fragment f = activity instanceof FragmentActivity
                ? ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.content) : null;
        // Requiring a total above zero keeps a list that reports nothing from hiding the count the
        // place was listed with.
        if (f instanceof RuriFragment && place.equals(((RuriFragment) f).getCurrentDoc())
                && ((RuriFragment) f).getTotalCount() > 0) {
            return ((RuriFragment) f).getTotalCount();
        }
        return place.getDocsCount();
    }

    /** The list kind's label; R.array.info_modes holds one per LangInfo.Mode, in its order. */
    public static String modeLabel(Context context, LangInfo.Mode mode) {
        if (mode == null) {
            return "";
        }
        // A new LangInfo.Mode constant needs a label at the same position in R.array.info_modes,
        // since the lookup is by ordinal.
        return context.getResources().getStringArray(R.array.info_modes)[mode.ordinal()];
    }
}
