/*
 * Drives the reviews part of a document's about screen. The constructor looks up the section root
 * and its three child views, and creates the adapter and item menu. Later, bind(Book) fills the
 * list, and the first bind also wires the RecyclerView and the write-new button, so no review can
 * show before bind runs. The adapter writes the outer selectedReview field. Each row holder sends
 * taps either to the shared ItemMenu or to ReviewDialog, except that during a selection a tap only
 * clears it.
 */
package org.velnerix.library;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.velnerix.R;

import java.util.ArrayList;
import java.util.List;

import org.velnerix.AboutDocActivity;
import org.velnerix.book.Book;
import org.velnerix.book.Review;
import org.velnerix.read.dialogs.ReviewDialog;
import org.velnerix.read.widget.ItemMenu;

import cyrenor.android.utils.L;

/**
 * Shows a document's reviews: the list and footer when b.reviews has items, otherwise the empty
 * view with its write-new button.
 */
public class DocReviewsSection implements DocSection {
    private final AboutDocActivity activity;
    private final SelectionHost selection;
    private View root;

    private final View emptyView;
    private final View listView;
    private final View footerView;

    /**
     * Set by setupList, so the RecyclerView and the write-new listener are wired once, on the
     * first bind rather than in the constructor.
     */
    private boolean listBuilt;
    private Book doc;
    private ReviewAdapter adapter;
    private final ItemMenu menu;
    /**
     * Written only by the adapter's setSelected, which compares by identity, so passing the same
     * object again triggers no redraw.
     */
    private Review selectedReview;

    /**
     * Views are looked up under R.id.ax, so the activity's content view must already be set; a
     * null root would make the next lookups throw.
     */
    public DocReviewsSection(AboutDocActivity activity, SelectionHost selection) {
        this.activity = activity;
        this.selection = selection;

        root = activity.findViewById(R.id.ax);

        emptyView = root.findViewById(R.id.adh);
        listView = root.findViewById(R.id.aw);
        footerView = root.findViewById(R.id.av);

        adapter = new ReviewAdapter();
        menu = new ItemMenu(activity, selection, this);
        menu.bindActivity(activity);
    }


    /**
     * Looks up the list by the same id as listView and turns off its nested scrolling. It also
     * hooks the write-new button, which sits inside the empty view rather than the list.
     */
    private void setupList() {
        listBuilt = true;

        final RecyclerView recycler = root.findViewById(R.id.aw);
        recycler.setNestedScrollingEnabled(false);
        recycler.setLayoutManager(new LinearLayoutManager(activity));

        recycler.setAdapter(adapter);
        View writeNew = this.emptyView.findViewById(R.id.adf);
        writeNew.setOnClickListener(v -> onWriteClick(v));
    }

    private void onWriteClick(View v) {
        L.logEvent("doc_review_new");
        // The trailing 0 is handed to ReviewDialog as is; row taps pass 0 for star edits and 1 for
        // text edits.
        ReviewDialog.showForDoc(activity, doc, 0);
    }

    @Override
    public void onSelected(Object obj) {
        // Selection is ignored while the list holds fewer than two reviews; for example, with one
        // review getItemCount() is 1 and the call returns before the cast.
        if (adapter.getItemCount() < 2) {
            return;
        }

        // obj must be a Review, or this cast throws ClassCastException.
        final Review review = (Review) obj;
        adapter.setSelected(review);
    }

    /**
     * The adapter keeps a reference to b.reviews, not a copy; later changes to that list show only
     * after the adapter is notified.
     */
    public void bind(Book b) {
        this.doc = b;
        if (!listBuilt) {
            setupList();
        }

        // An empty list swaps in the empty view, but the adapter still receives the empty list
        // below, so rows from a previously bound Book disappear.
        if (b.reviews.size() == 0) {
            listView.setVisibility(View.GONE);
            footerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            listView.setVisibility(View.VISIBLE);
            footerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }

        adapter.setItems(b.reviews);
    }

    private class ReviewAdapter extends RecyclerView.Adapter<ReviewAdapter.ReviewHolder> {
        /**
         * Starts as an empty list, so getItemCount is 0 and nothing is drawn before the first
         * bind.
         */
        private List<Review> items = new ArrayList<>();

        @Override
        public void onBindViewHolder(ReviewHolder holder, int position) {
            holder.bind(items.get(position));
        }

        @Override
        public ReviewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView attaches each row itself.
            View root = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.kw,
                    parent, false);

            return new ReviewHolder(root);
        }

        public void setItems(List<Review> items) {
            this.items = items;
            // Redraws everything, since the new list may share nothing with the old one.
            notifyDataSetChanged();
        }

        public void setSelected(Review selected) {
            if (selectedReview == selected) {
                return;
            }

            selectedReview = selected;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * The title, stars and text rows are clickable, and this holder is their one listener; it
         * tells them apart by view id.
         */
        public class ReviewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            private final View titleRow;
            private final View starsRow;
            private final RatingBar ratingBar;
            private final View textRow;
            private final TextView dateText;
            private final TextView bodyText;

            private Review review;

            public ReviewHolder(View itemView) {
                super(itemView);

                titleRow = itemView.findViewById(R.id.adi);
                starsRow = itemView.findViewById(R.id.adk);
                ratingBar = itemView.findViewById(R.id.adj);
                textRow = itemView.findViewById(R.id.adp);
                dateText = itemView.findViewById(R.id.adb);
                bodyText = itemView.findViewById(R.id.adq);

                titleRow.setOnClickListener(this);
                starsRow.setOnClickListener(this);
                textRow.setOnClickListener(this);
            }

            public void bind(Review review) {
                // Reset on every rebind: a recycled holder would otherwise open the menu or dialog
                // for the review it showed before.
                this.review = review;
                ratingBar.setRating(review.rating);
                bodyText.setText(review.text);
                dateText.setText(review.getDateText());
            }

            @Override
            public void onClick(View v) {
                final int id = v.getId();


                // The title row opens the item menu even while a selection is active. Every other
                // row's tap first ends any selection and does nothing more.
                if (id == R.id.adi) {
                    menu.showReviewMenu(v, review);
                    return;
                }

                if (selection.isSelecting()) {
                    selection.clearSelection();
                    return;
                }

                // Only the stars and text rows get past this point; any other id throws
                // IllegalStateException.
                if (id == R.id.adk) {
                    L.logEvent("doc_review_edit_stars");
                    ReviewDialog.showForReview(activity, review, 0);
                } else if (id == R.id.adp) {
                    L.logEvent("doc_review_edit_text");
                    ReviewDialog.showForReview(activity, review, 1);
                } else {
                    throw new IllegalStateException();
                }
            }
        }
    }
}
