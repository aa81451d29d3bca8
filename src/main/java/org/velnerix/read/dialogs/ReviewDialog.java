/*
 * Builds an AlertDialog over the review_dialog layout for one document, filled either blank or
 * from an existing review. A reviewId of 0 marks a new review; it picks the title and, on OK, an
 * insert rather than an update. The OK handler reads the stars and the text when it is clicked and
 * hands them to save. save writes on a background thread and only then notifies listeners and
 * reloads the activity.
 */
package org.velnerix.read.dialogs;

import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RatingBar;

import androidx.appcompat.app.AlertDialog;

import org.velnerix.AboutDocActivity;
import org.velnerix.R;
import org.velnerix.book.Book;
import org.velnerix.book.Review;
import org.velnerix.event.DocUpdatedEvent;
import org.velnerix.migrate.Database;

import cyrenor.android.utils.UiHandler;

import de.greenrobot.event.EventBus;

/**
 * Writes a new review of a document, or edits a review's stars and text. focus 0 starts on the
 * stars, 1 on the text with the keyboard shown. OK stores the review, posts DocUpdatedEvent and
 * reloads the document info screen.
 */
public class ReviewDialog {

    public static void showForDoc(AboutDocActivity activity, Book doc, int focus) {
        // A new review starts with no stars and empty text.
        show(activity, doc.getId(), 0, 0f, "", focus);
    }

    public static void showForReview(AboutDocActivity activity, Review review, int focus) {
        show(activity, review.docId, review.id, review.rating, review.text, focus);
    }

    private static void show(final AboutDocActivity activity, final long docId, final long reviewId,
                             float rating, String text, int focus) {
        final View view = activity.getLayoutInflater().inflate(R.layout.review_dialog, null);
        final RatingBar ratingBar = view.findViewById(R.id.review_rating);
        final EditText textView = view.findViewById(R.id.review_text);
        ratingBar.setRating(rating);
        textView.setText(text);

        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(reviewId == 0 ? R.string.review_new : R.string.review_edit)
                .setView(view)
                .setPositiveButton(android.R.string.ok, (d, which) -> save(activity, docId, reviewId,
                        ratingBar.getRating(), textView.getText().toString()))
                .setNegativeButton(android.R.string.cancel, null)
                .create();

        // Any focus other than 1, such as 0, starts on the stars; the keyboard mode is set on the
        // window before show().
        if (focus == 1) {
            textView.requestFocus();
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        } else {
            ratingBar.requestFocus();
        }
        dialog.show();
    }

    private static void save(final AboutDocActivity activity, final long docId, final long reviewId,
                             final float rating, final String text) {
        // The database write, the event and the reload run off the UI thread in that order, so
        // DocUpdatedEvent listeners and the reload see the stored review.
        UiHandler.runInBackground(() -> {
            if (reviewId == 0) {
                // Only a new review gets a time, the current one in milliseconds; an update passes
                // just the stars and the text.
                Database.getInstance().insertReview(docId, rating, text, System.currentTimeMillis());
            } else {
                Database.getInstance().updateReview(reviewId, rating, text);
            }
            EventBus.getDefault().post(new DocUpdatedEvent(docId));
            activity.reload();
        });
    }
}
