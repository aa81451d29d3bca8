/*
 * Shows download progress on a panel whose title is fixed when it is built. bind takes a
 * DownloadProgress or null. Null leaves the bar indeterminate and hides the count text. A real
 * progress sets the bar's maximum and position and shows both numbers.
 */
package org.velnerix.read.widget;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.velnerix.R;
import org.velnerix.event.DownloadProgress;
import org.velnerix.read.ReadActivity;

/**
 * The downloading panel: spins until the first progress, then shows done of total links.
 */
class ReadCapDownloadingView extends BasePanel {
    private final TextView titleView;
    private final TextView progressText;
    private final ProgressBar progressBar;

    public ReadCapDownloadingView(ReadActivity a, View container) {
        super(a);
        this.titleView = container.findViewById(R.id.sv);
        this.progressText = container.findViewById(R.id.so);
        this.progressBar = container.findViewById(R.id.sl);
        setupToolbar(container);
        setTextRes(titleView, R.string.p7);
    }

    @Override
    public void bind(Object data) {
        final DownloadProgress progress = (DownloadProgress) data;
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setIndeterminate(progress == null);
        if (progress == null) {
            progressText.setVisibility(View.GONE);
            return;
        }
        // Example: done 3 of total 10 sets max 10 and progress 3, and the text is formatted with 3
        // and 10.
        progressBar.setMax(progress.total);
        progressBar.setProgress(progress.done);
        setTextOrHide(progressText, getText(R.string.read_download_progress, progress.done, progress.total));
    }
}
