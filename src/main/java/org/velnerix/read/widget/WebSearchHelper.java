/*
 * Specializes the text lookup flow for web search. Candidates are browsable VIEW handlers and
 * WEB_SEARCH handlers, and VIEW targets open a search URI built from the preferred engine and the
 * device language. The default target is kept in Prefs, the static helpers each wrap the given
 * context in a throwaway instance, and the package filters accept every package.
 */
package org.velnerix.read.widget;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import org.velnerix.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.velnerix.App;
import org.velnerix.WebBrowserReceiver;
import org.velnerix.book.AppInfo;
import org.velnerix.pref.DeviceUtil;
import org.velnerix.pref.Prefs;

import cyrenor.android.utils.L;

public class WebSearchHelper extends TextLookupHelper {
  public WebSearchHelper(Context context) {
    super(context);
  }

  public static AppInfo getDefaultTarget(Context context) {
    WebSearchHelper helper = new WebSearchHelper(context);
    return helper.getDefaultTarget();
  }

  /**
   * Linear scan of a freshly collected list; returns null when no entry matches.
   */
  public static AppInfo findTarget(Context context, String packageName, String activityName) {
    List<AppInfo> apps = getAppList(context);
    for (AppInfo app : apps) {
      if (app.matches(packageName, activityName)) {
        return app;
      }
    }
    return null;
  }

  public static List<AppInfo> getAppList(Context context) {
    WebSearchHelper helper = new WebSearchHelper(context);
    return helper.getAppList();
  }

  public static void processText(Context context, String text, boolean checkDefaultTarget) {
    final WebSearchHelper helper = new WebSearchHelper(context);
    helper.process(text, checkDefaultTarget);
  }

  @Override
  protected Intent getReceiverIntent() {
    return new Intent(context, WebBrowserReceiver.class);
  }

  @Override
  protected Uri createUri(AppInfo app, String text) {
    // The app is ignored, so every VIEW target gets the same search URI.
    return buildSearchUri(text);
  }

  @Override
  protected void clearDefaultTarget() {
    Prefs.setWebSearchApp(null);
  }

  @Override
  protected boolean isCustomTabsAllowed(String packageName) {
    return CustomTabsHelper.isPackageInstalled(context, packageName);
  }

  @Override
  protected String getChooserTitle() {
    return context.getString(R.string.aan);
  }

  /**
   * process treats a null result as no default.
   */
  @Override
  protected AppInfo getDefaultTarget() {
    return AppInfo.fromString(Prefs.get().webSearchApp);
  }

  @Override
  protected Uri buildSearchUri(String text) {
    final String language = DeviceUtil.getLanguage();
    return Prefs.get().webSearchEngine.buildUri(language, text);
  }

  @Override
  public List<AppInfo> getAppList() {
    if (App.debug) {
      L.debug("WebSearchHelper getAppList");
    }

    final List<AppInfo> appInfos = new ArrayList<>();
    final Set<String> seenPackages = new HashSet<>();

    PackageManager pm = context.getPackageManager();

    final int flags;

    // Unlike the base list, the VIEW query here also uses MATCH_ALL from M on.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      flags = PackageManager.MATCH_ALL;
    } else {
      flags = 0;
    }

    // VIEW is queried first, so a browser that also handles WEB_SEARCH is listed once, as a VIEW
    // target.
    Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://google.com"));
    viewIntent.addCategory(Intent.CATEGORY_BROWSABLE);
    appInfos.addAll(collectTargets(pm, viewIntent, flags, seenPackages, true));

    Intent webSearch = new Intent(Intent.ACTION_WEB_SEARCH);
    appInfos.addAll(collectTargets(pm, webSearch, flags, seenPackages, true));

    return appInfos;
  }

  /**
   * With isBlacklisted and isWhitelisted both false, every package reaches isAllowed, which passes
   * it. Filtering thus only deduplicates and drops packages without a readable label.
   */
  @Override
  protected boolean isBlacklisted(String packageName) {
    return false;
  }

  @Override
  protected boolean isAllowed(String packageName) {
    return true;
  }

  @Override
  protected boolean isWhitelisted(String packageName) {
    return false;
  }
}
