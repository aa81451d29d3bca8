/*
 * Switches the reader's status area between loading, downloading, scanning, password, missing-file
 * and error displays. Each on* callback posts its work to the view's UI thread, so it may be
 * called from any thread. Simple states reuse the built-in title and progress bar. The others
 * inflate a layout into the container and bind a panel to it. The get* helpers reuse the current
 * panel when it has the right type and otherwise inflate a new one, which replaces whatever was
 * shown. stateArgs collects the missing-file flags across callbacks and is cleared only when the
 * plain missing-file state is shown.
 */
package org.velnerix.read.widget;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.velnerix.R;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.velnerix.event.DownloadProgress;
import org.velnerix.event.DownloadResult;
import org.velnerix.event.PageCounts;
import org.velnerix.read.ReadActivity;

public class ReadCapViewMain extends FrameLayout implements ReadCapView {

  /**
   * The panel now inflated in the container; resetViews sets it to null, so the next get* call
   * inflates again.
   */
  private BasePanel currentView;
  private ReadActivity activity;
  private TextView titleView;
  private ProgressBar progressBar;
  private ViewGroup container;
  /**
   * Flags persist between calls. After a download result sets downloadDone, a later scan-done call
   * still shows the panel with downloadDone set.
   */
  private Bundle stateArgs = new Bundle();

  public ReadCapViewMain(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
    initActivity();
  }

  @Override
  public void onFileMissing(final String path) {
    // View.post queues the work on the UI thread, so the view changes run there whatever thread
    // reported the event.
    post(() -> showFileMissing(path));
  }

  @Override
  public void onFileMissingState() {
    post(this::showFileMissingState);
  }

  @Override
  public void onError(String message, String title, String hint) {
    post(() -> showError(title, message, hint));
  }

  @Override
  public void onDownloadResult(List<DownloadResult> results) {
    post(() -> showDownloadResult(results));
  }

  @Override
  public void onScanningLoading() {
    post(this::showScanningLoading);

  }

  @Override
  public void onScanningState(PageCounts pageCounts) {
    post(() -> showScanningState(pageCounts));
  }

  @Override
  public void onPreparing() {
    post(this::showPreparing);
  }

  @Override
  public void onHideAll() {
    post(this::hideAll);
  }

  @Override
  public void onDownloadingEmpty() {
    post(this::showDownloadingEmpty);
  }

  @Override
  public void onScanning() {
    post(this::showScanning);
  }

  @Override
  public void onDownloading(DownloadProgress progress) {
    post(() -> showDownloading(progress));
  }

  @Override
  public void onDownloadingLoading() {
    post(this::showDownloadingLoading);
  }

  @Override
  public void onScanDone() {
    post(this::showScanDone);
  }

  @Override
  public void onPassRequired(final boolean wrongPassword) {
    post(() -> showPassRequired(wrongPassword));
  }

  @Override
  public void onInterrupted() {
    post(this::showInterrupted);
  }

  private void showError(final String title, final String message, final String hint) {
    ImmersiveModeHelper.setImmersive(activity, true);
    // inflateState resets first, which drops any previous panel and its views.
    View layout = inflateState(R.layout.ey);
    layout.findViewById(R.id.h8).setOnClickListener(this::onCloseClick);
    setTextOrHide(layout.findViewById(R.id.sv), title);
    setTextOrHide(layout.findViewById(R.id.sr), message);
    setTextOrHide(layout.findViewById(R.id.so), hint);
  }

  private void showScanningLoading() {
    resetViews();
    setTextRes(titleView, R.string.p6);
    progressBar.setVisibility(VISIBLE);
  }

  private void onCloseClick(View view) {
    activity.finish();
  }

  private void showFileMissing(final String message) {
    View layout = inflateState(R.layout.f1);
    layout.findViewById(R.id.h8).setOnClickListener(v -> onFinishClick(v));
    final View formatView = layout.findViewById(R.id.rg);
    final TextView titleView = layout.findViewById(R.id.sv);
    
    // Without a name, only the close button and the layout's static parts remain.
    if (message == null) {
      titleView.setVisibility(GONE);
      formatView.setVisibility(GONE);
      return;
    }

    setTextOrHide(titleView, message);

    // Splits at the last dot: "report.v2.pdf" gives the title "report.v2" and the extension ".pdf"
    // with its dot, and the plain title view is then hidden.
    final int dotPos = message.lastIndexOf('.');

    // A name with no dot stays whole in the plain title view.
    if (dotPos < 0) {
      formatView.setVisibility(GONE);
      return;
    }

    final String title = message.substring(0, dotPos);
    final String extension = message.substring(dotPos);

    final TextView extView = layout.findViewById(R.id.qt);
    final TextView titleTextView = layout.findViewById(R.id.rf);

    extView.setText(extension);
    titleTextView.setText(title);

    titleView.setVisibility(GONE);
  }

  private void hideAll() {
    resetViews();
  }

  private void onFinishClick(View view) {
    activity.finish();
  }

  private void showDownloadingLoading() {
    resetViews();
    setTextRes(titleView, R.string.p7);
    progressBar.setVisibility(VISIBLE);
  }

  private void showFileMissingState() {
    stateArgs.clear();
    ImmersiveModeHelper.setImmersive(activity, true);
    // Binding the cleared bundle shows the panel with every flag false and no message.
    getReadCapFileMissing().bind(stateArgs);
  }

  private void showPassRequired(final boolean wrongPassword) {
    getReadCapPassRequired().bind(wrongPassword);
  }

  private void showScanning() {
    getReadCapScanning().bind(null);
  }

  private void showInterrupted() {
    // Only the interruption keys are set; earlier scanDone or downloadDone values stay in the
    // bundle.
    stateArgs.putBoolean("isInterrupted", true);
    stateArgs.putString("errorMessage", getStringArgs(R.string.ot));
    getReadCapFileMissing().bind(stateArgs);
  }

  private void showScanningState(final PageCounts pageCounts) {
    getReadCapScanning().bind(pageCounts);
  }

  private void showScanDone() {
    stateArgs.putBoolean("scanDone", true);
    stateArgs.putBoolean("isInterrupted", false);
    stateArgs.putString("errorMessage", getStringArgs(R.string.ou));
    getReadCapFileMissing().bind(stateArgs);
  }

  private void showDownloadingEmpty() {
    getReadCapDownloading().bind(null);
  }

  private void resetViews() {
    currentView = null;
    this.titleView.setVisibility(GONE);
    this.progressBar.setVisibility(GONE);

    this.container.removeAllViews();
    this.container.setVisibility(GONE);
  }

  private void setTextRes(TextView view, int res) {
    view.setText(res);
    view.setVisibility(VISIBLE);
  }

  private void setTextOrHide(TextView view, String text) {
    if (text == null) {
      view.setVisibility(GONE);
    } else {
      view.setText(text);
      view.setVisibility(VISIBLE);
    }
  }

  private void showDownloading(final DownloadProgress progress) {
    getReadCapDownloading().bind(progress);
  }

  private BasePanel getReadCapDownloading() {
    // Reusing the same panel lets repeated progress updates rebind without inflating the layout
    // again.
    if (currentView != null && currentView instanceof ReadCapDownloadingView) return currentView;
    View layout = inflateState(R.layout.ez);
    currentView = new ReadCapDownloadingView(activity, layout);
    return currentView;
  }

  private BasePanel getReadCapFileMissing() {
    if (currentView != null && currentView instanceof ReadCapFileMissingView)
      return currentView;
    View layout = inflateState(R.layout.f2);
    currentView = new ReadCapFileMissingView(activity, layout);
    return currentView;
  }

  private BasePanel getReadCapPassRequired() {
    if (currentView != null && currentView instanceof ReadCapPassRequiredView)
      return currentView;
    View layout = inflateState(R.layout.f3);
    currentView = new ReadCapPassRequiredView(activity, layout);
    return currentView;
  }

  private BasePanel getReadCapScanning() {
    if (currentView != null && currentView instanceof ReadCapScanningView)
      return currentView;
    View layout = inflateState(R.layout.f0);
    currentView = new ReadCapScanningView(activity, layout);
    return currentView;
  }

  private View inflateState(final int layoutId) {
    // Clears the container and currentView; the get* helpers assign currentView right after this
    // returns.
    resetViews();
    // The container is passed for layout params only; the view is added by hand below.
    final View layout = LayoutInflater.from(activity)
        .inflate(layoutId, container, false);

    container.addView(layout);
    container.setVisibility(VISIBLE);
    return layout;
  }

  private void initActivity() {
    // In the layout editor the context is not a ReadActivity, so the cast is skipped.
    if (isInEditMode()) return;
    activity = (ReadActivity) getContext();
  }

  private void showDownloadResult(final List<DownloadResult> results) {
    // The LinkedHashSet drops repeated error strings but keeps them in first-seen order: errors
    // "A", "B", "A" become "A\nB".
    Set<String> messages = new LinkedHashSet<>();
    int doneCounter = 0;
    for (DownloadResult result : results) {
      if (result.success) {
        doneCounter++;
      }
      final String error = result.error;
      if (error == null) continue;
      messages.add(error);
    }

    final String[] ma = messages.toArray(new String[0]);
    final StringBuilder sb = new StringBuilder();
    int i;
    // Newlines go only between entries; with no errors the message is an empty string, not null.
    final int last = ma.length - 1;
    for (i = 0; i < ma.length; i++) {
      sb.append(ma[i]);
      if (i != last) {
        sb.append("\n");
      }
    }
    stateArgs.putString("errorMessage", sb.toString());

    // An empty result list also counts as all done (0 == 0). On any failure, isInterrupted is set
    // and downloadDone keeps its earlier value.
    if (doneCounter == results.size()) {
      stateArgs.putBoolean("downloadDone", true);
      stateArgs.putBoolean("isInterrupted", false);
    } else {
      stateArgs.putBoolean("isInterrupted", true);
    }
    getReadCapFileMissing().bind(stateArgs);
  }

  private void showPreparing() {
    resetViews();
    setTextRes(titleView, R.string.p8);
    progressBar.setVisibility(VISIBLE);
  }

  public ReadCapViewMain(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initActivity();
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    if (isInEditMode()) return;

    titleView = findViewById(R.id.sr);
    progressBar = findViewById(R.id.sl);
    container = findViewById(R.id.a_m);

    // Starts with the title, the progress bar and the container hidden.
    resetViews();
  }

  protected String getStringArgs(final int id, Object... formatArgs) {
    return activity.getString(id, formatArgs);
  }

}
