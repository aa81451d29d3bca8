/*
 * Panel that shows a loading title with an indeterminate progress bar as soon as it is built, then
 * fills two count lines through bind.
 */
package org.velnerix.read.widget;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.velnerix.R;

import org.velnerix.event.PageCounts;
import org.velnerix.read.ReadActivity;

class ProgressPanel extends BasePanel {

    private final TextView titleView;
    private final ProgressBar progressBar;
    private final TextView firstCountView;
    private final TextView secondCountView;

    public ProgressPanel(ReadActivity a, View container) {
        super(a);
        this.titleView = container.findViewById(R.id.rp);
        this.progressBar = container.findViewById(R.id.sl);
        this.firstCountView = container.findViewById(R.id.so);
        this.secondCountView = container.findViewById(R.id.sp);

        setupToolbar(container);

        // Runs last in the constructor, so the panel is in its loading state before any bind call.
        showLoading();
    }

    private void showLoading() {
        setTextRes(titleView, R.string.p9);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setIndeterminate(true);
    }

    @Override
    public void bind(Object data) {
        if (data == null) {
            // Null data shows both lines with zero counts: each format string receives 0 as its
            // only argument.
            setTextOrHide(firstCountView, getText(R.string.ov,0));
            setTextOrHide(secondCountView, getText(R.string.ow,0));
        } else if (data instanceof PageCounts) {
            final PageCounts pc = (PageCounts) data;
            setTextOrHide(firstCountView, getText(R.string.ov,pc.firstCount));
            setTextOrHide(secondCountView, getText(R.string.ow,pc.secondCount));
        } else {
            // Any other data type throws, so callers must pass either null or PageCounts.
            throw new IllegalStateException();
        }
    }
}
