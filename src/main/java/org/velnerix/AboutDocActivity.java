/*
 * Shows a document's info screen. onCreate takes the document id from the intent and calls reload,
 * which queries the database on a background thread and posts the result to bind on the UI thread.
 * bind fills the file and link rows after the layout's header and hands the document to
 * DocReviewsSection. A missing document closes the screen.
 */
package org.velnerix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONException;
import org.velnerix.book.Book;
import org.velnerix.book.DocFile;
import org.velnerix.book.DocLink;
import org.velnerix.library.DocReviewsSection;
import org.velnerix.library.SelectionHost;
import org.velnerix.migrate.Database;
import org.velnerix.widget.BaseActivity;

import cyrenor.android.utils.L;
import cyrenor.android.utils.UiHandler;

/**
 * The document info screen: the document's files and links, and its reviews
 * (DocReviewsSection). The document is loaded from the database in the background.
 */
public class AboutDocActivity extends BaseActivity {
    /**
     * Intent extra carrying the document id; start puts it and onCreate reads it.
     */
    private static final String EXTRA_DOC_ID = "about_doc_id";

    private long docId;
    private LinearLayout filesLayout;
    private DocReviewsSection reviews;

    public static void start(Activity activity, long docId) {
        activity.startActivity(new Intent(activity, AboutDocActivity.class).putExtra(EXTRA_DOC_ID, docId));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_doc);
        // A missing extra gives id 0.
        docId = getIntent().getLongExtra(EXTRA_DOC_ID, 0);
        filesLayout = findViewById(R.id.about_doc_files);
        // The reviews section is made once here and rebound by each bind.
        reviews = new DocReviewsSection(this, new SelectionHost(this));
        reload();
    }

    /** Loads the document again and shows it; also called after a review was stored. */
    public void reload() {
        UiHandler.runInBackground(() -> {
            try {
                // Runs on the pool thread. A JSONException is reported, and nothing is bound, so
                // the screen keeps whatever it showed before.
                final Book doc = Database.getInstance().findDocById(docId, false);
                runOnUiThread(() -> bind(doc));
            } catch (JSONException e) {
                L.report(e);
            }
        });
    }

    private void bind(Book doc) {
        // The query may finish after the user has left, so the views are not touched once the
        // activity is finishing.
        if (isFinishing()) {
            return;
        }
        if (doc == null) {
            finish();
            return;
        }
        setTitle(doc.getDisplayTitle());

        // The header stays at index 0; the rows of an earlier bind are replaced.
        filesLayout.removeViews(1, filesLayout.getChildCount() - 1);
        final LayoutInflater inflater = getLayoutInflater();
        // Files go first, and the returned index places links right after them.
        final int linkPos = addFileViews(this, inflater, filesLayout, doc.getFiles(), doc.getFontSize());
        addLinkViews(this, inflater, filesLayout, linkPos, doc.getLinks());

        // The reviews are bound after the rows, using the same document.
        reviews.bind(doc);
    }

    /**
     * Adds one row per file after the layout's first child, with the text in textSize sp when it
     * is above 0; returns the index after the last row, where link rows go.
     */
    public static int addFileViews(Activity activity, LayoutInflater inflater, LinearLayout layout,
                                   DocFile[] files, int textSize) {
        // Starts at index 1, after the header, or at 0 when the layout is empty. For example, with
        // the header and two files, the rows land at 1 and 2 and the method returns 3.
        int pos = Math.min(1, layout.getChildCount());
        for (DocFile file : files) {
            layout.addView(row(inflater, layout, file.getFileName(), file.getFilePath(), textSize), pos++);
        }
        return pos;
    }

    /** Adds one row per link, from index linkPos on. */
    public static void addLinkViews(Activity activity, LayoutInflater inflater, LinearLayout layout,
                                    int linkPos, DocLink[] links) {
        // Clamped to the child count, so an index beyond the end appends the links.
        int pos = Math.min(linkPos, layout.getChildCount());
        for (DocLink link : links) {
            // Drive links show their display path; any other link shows its full URI string.
            final String where = DocLink.isGdrive(link.uri) ? link.getDisplayPath() : link.uri.toString();
            // Passing 0 keeps link rows at the layout's own text size.
            layout.addView(row(inflater, layout, link.fileName, where, 0), pos++);
        }
    }

    private static View row(LayoutInflater inflater, LinearLayout parent, String name, String where,
                            int textSize) {
        // Inflated without attaching, so the callers choose the position through addView.
        final View row = inflater.inflate(R.layout.about_doc_row, parent, false);
        final TextView nameView = row.findViewById(R.id.about_doc_row_name);
        nameView.setText(name);
        // The size is applied in sp, so it follows the user's font scale; 0 or less leaves the
        // layout's size.
        if (textSize > 0) {
            nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        }
        ((TextView) row.findViewById(R.id.about_doc_row_path)).setText(where);
        return row;
    }
}
