/*
 * Declares the callbacks through which the reader reports each stage of opening a document to the
 * placeholder: missing file, download, scan, preparing, password prompt, error and interruption.
 */
package org.velnerix.read.widget;

import java.util.List;

import org.velnerix.event.DownloadProgress;
import org.velnerix.event.DownloadResult;
import org.velnerix.event.PageCounts;

/**
 * The reader's status placeholder, shown until a document's pages are there; any thread may call.
 */
public interface ReadCapView {
    void onFileMissing(String path);

    void onFileMissingState();

    void onError(String message, String title, String hint);

    void onDownloadResult(List<DownloadResult> results);

    void onScanningLoading();

    void onScanningState(PageCounts pageCounts);

    void onPreparing();

    void onHideAll();

    void onDownloadingEmpty();

    void onScanning();

    void onDownloading(DownloadProgress progress);

    void onDownloadingLoading();

    void onScanDone();

    /**
     * wrongPassword true means the previous password was rejected, which PasswordPanel's bind
     * turns into a different hint.
     */
    void onPassRequired(boolean wrongPassword);

    void onInterrupted();
}
