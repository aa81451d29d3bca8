/*
 * Builds an alert dialog from a BookPosition. Its positive button first posts a jump event for the
 * position's doc and then opens the reader on the given uri.
 */
package org.velnerix.widget;

import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import org.velnerix.R;
import org.velnerix.codec.position.BookPosition;
import org.velnerix.event.PositionJumpEvent;
import org.velnerix.read.ReadActivity;

/**
 * Small dialogs shared by the library cards.
 */
public class Dialogs {

    /**
     * Shows where a position lies in its book (its text, page and progress), with a button that
     * opens the book there.
     */
    public static void showAtPosition(final BaseActivity activity, final Uri uri, final BookPosition position) {
        // The message shows the page 1-based and the fraction as a rounded percent: page 4 with
        // fraction 0.256 shows as 5 and 26.
        new AlertDialog.Builder(activity)
                .setTitle(position.text)
                .setMessage(activity.getString(R.string.library_at_position, position.page + 1,
                        Math.round(position.fraction * 100)))
                .setPositiveButton(R.string.oq, (dialog, which) -> {
                    PositionJumpEvent.postJump(position, position.docId);
                    ReadActivity.open(activity, uri);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
