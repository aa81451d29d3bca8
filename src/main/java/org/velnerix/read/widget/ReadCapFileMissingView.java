/*
 * Panel shown while a document file is not available locally. bind takes a Bundle that may hold
 * scanDone, downloadDone, isInterrupted and errorMessage, copies those values into fields, and
 * rebuilds every view. The rebuilt panel shows a title and progress, an optional download-retry
 * action, the error text, and either a link to the scan result or a reselect button. Below these
 * come rows for the book's files and links. Every click is routed back to ReadActivity.
 */
package org.velnerix.read.widget;

import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.velnerix.R;

import org.velnerix.AboutDocActivity;
import org.velnerix.drive.DriveStorage;
import org.velnerix.book.Book;
import org.velnerix.book.DocFile;
import org.velnerix.book.DocLink;
import org.velnerix.read.ReadActivity;
import org.velnerix.read.dialogs.ScanResultDialog;

class ReadCapFileMissingView extends BasePanel {

  private final TextView titleView;
  private final TextView hintView;
  private final TextView detailView;
  private final TextView messageView;
  private final TextView interruptedView;
  private final View progressView;
  private final Button retryButton;
  private final Button actionButton;
  private final TextView linkView;
  private final LinearLayout buttonsLayout;
  private final LinearLayout listLayout;

  /**
   * State from the last bind; missing keys fall back to false or null, so an empty Bundle gives
   * the plain missing-file state with the hint and the reselect button.
   */
  private boolean scanDone = false;
  private boolean downloadDone = false;
  private boolean interrupted = false;
  private String errorMessage;

  public ReadCapFileMissingView(final ReadActivity activity,
                                final View layout) {

    super(activity);
    this.titleView = layout.findViewById(R.id.sv);
    this.hintView = layout.findViewById(R.id.ro);
    this.detailView = layout.findViewById(R.id.rn);
    this.messageView = layout.findViewById(R.id.sn);
    this.interruptedView = layout.findViewById(R.id.so);
    this.progressView = layout.findViewById(R.id.sf);
    this.retryButton = layout.findViewById(R.id.sm);
    this.actionButton = layout.findViewById(R.id.sh);
    this.linkView = layout.findViewById(R.id.sq);
    this.buttonsLayout = layout.findViewById(R.id.sj);
    this.listLayout = layout.findViewById(R.id.se);

    setupToolbar(layout);
  }

  private void onRetryClick(View view) {
    activity.retryDownload();
  }

  private void onOpenClick(View view) {
    ScanResultDialog.show(activity);
  }

  private void onReselectClick(View view) {
    activity.reselectFile();
  }

  @Override
  public void bind(final Object state) {
    Bundle bundle = (Bundle) state;

    scanDone = bundle.getBoolean("scanDone", false);
    downloadDone = bundle.getBoolean("downloadDone", false);
    interrupted = bundle.getBoolean("isInterrupted", false);
    errorMessage = bundle.getString("errorMessage", null);

    // showContent calls hideAll again itself, so each bind starts from fully hidden views.
    hideAll();
    showContent();
  }

  private void hideAll() {
    titleView.setVisibility(View.GONE);
    hintView.setVisibility(View.GONE);
    detailView.setVisibility(View.GONE);
    messageView.setVisibility(View.GONE);
    interruptedView.setVisibility(View.GONE);
    progressView.setVisibility(View.GONE);
    retryButton.setVisibility(View.GONE);
    actionButton.setVisibility(View.GONE);
    linkView.setVisibility(View.GONE);

    // Clearing the row layouts stops repeated binds from stacking duplicate file and link rows.
    buttonsLayout.removeAllViews();
    buttonsLayout.setVisibility(View.GONE);

    listLayout.removeAllViews();
    listLayout.setVisibility(View.GONE);
  }

  protected void showContent() {
    hideAll();

    setTextRes(titleView, R.string.nd);
    progressView.setVisibility(View.VISIBLE);

    // The retry action appears only while the download has not finished and the book has at least
    // one link; the drive name comes from the first link's scheme.
    if (!downloadDone && book.getLinks() != null && book.getLinks().length > 0) {
      String drive = DriveStorage.getDriveTitle(book.getLinks()[0].getScheme());
      setTextOrHide(detailView, getText(R.string.os, drive));
      actionButton.setVisibility(View.VISIBLE);
      actionButton.setOnClickListener(view -> onRetryClick(view));
    }

    if (errorMessage != null) {
      // An interrupted download's message goes to its own view instead of the general message
      // view.
      if (interrupted) {
        setTextOrHide(interruptedView, errorMessage);
      } else {
        setTextOrHide(messageView, errorMessage);
      }
    }

    // Once scanning is done, an underlined link to the scan results replaces the hint and the
    // reselect button.
    if (scanDone) {
      linkView.setVisibility(View.VISIBLE);
      linkView.setTextColor(activity.getResources().getColor(R.color.cp));
      linkView.setPaintFlags(linkView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
      linkView.setOnClickListener(view -> onOpenClick(view));
    } else {
      hintView.setVisibility(View.VISIBLE);
      retryButton.setVisibility(View.VISIBLE);
      retryButton.setText(R.string.or);
      retryButton.setOnClickListener(v -> onReselectClick(v));
    }

    showDocInfo();
  }

  private void showDocInfo() {
    buttonsLayout.setVisibility(View.VISIBLE);
    Book book = activity.getBook();
    // Without a book, only the empty buttons layout is shown.
    if (book == null) return;
    LayoutInflater inflater = LayoutInflater.from(activity);
    DocFile[] files = book.getFiles();
    DocLink[] links = book.getLinks();

    // Start position handed to addLinkViews: 1 when there are no files, otherwise whatever
    // addFileViews returns.
    int linkPos = 1;

    if (files.length > 0) {
      linkPos = AboutDocActivity.addFileViews(activity, inflater, buttonsLayout,
          files, book.getFontSize());
    }

    if (links.length > 0) {
      AboutDocActivity.addLinkViews(activity, inflater, buttonsLayout, linkPos, links);
      // The list layout is made visible only when the book has links.
      listLayout.setVisibility(View.VISIBLE);
    }
  }
}
