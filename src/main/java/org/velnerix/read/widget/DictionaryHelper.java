/*
 * Configures TextLookupHelper for word lookups. The overrides supply which packages qualify (a
 * fixed list of known dictionaries), which ones the user checked or ignored in settings, the
 * stored default dictionary and how to clear it, and the web search URI used as a fallback. Each
 * static helper builds a throwaway instance on the given context and calls one base method, so
 * callers need not hold a helper.
 */
package org.velnerix.read.widget;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.Arrays;
import java.util.List;

import org.velnerix.R;
import org.velnerix.WebBrowserReceiver;
import org.velnerix.book.AppInfo;
import org.velnerix.pref.DeviceUtil;
import org.velnerix.pref.Prefs;

/**
 * Dictionary variant: known dictionary apps and the ones checked in settings are offered, the
 * unchecked ones never; without any, the word is looked up in Wiktionary.
 */
public class DictionaryHelper extends TextLookupHelper {
  /**
   * Package names for which isAllowed returns true.
   */
  private static final List<String> KNOWN = Arrays.asList("livio.pack.lang.en_US",
      "com.sec.android.app.dictionary", "com.diotek.sec.lookup.dictionary",
      "fr.nghs.android.dictionnaires", "com.tfd.mobile.TfdSearch", "com.abbyy.mobile.lingvo.market");

  public DictionaryHelper(Context context) {
    super(context);
  }

  public static void processText(Context context, String text, boolean checkDefaultTarget) {
    new DictionaryHelper(context).process(text, checkDefaultTarget);
  }

  public static AppInfo getDefaultTarget(Context context) {
    return new DictionaryHelper(context).getDefaultTarget();
  }

  /** Every candidate, checked or not (the settings list). */
  public static List<AppInfo> getDicts(Context context) {
    return new DictionaryHelper(context).getAppListFiltered(false);
  }

  public static List<AppInfo> getEnabledDicts(Context context) {
    return new DictionaryHelper(context).getAppList();
  }

  @Override
  protected Intent getReceiverIntent() {
    return new Intent(WebBrowserReceiver.ACTION_DICT, null, context, WebBrowserReceiver.class);
  }

  @Override
  protected Uri createUri(AppInfo app, String text) {
    // The chosen app is ignored: every app gets the same search URI as the fallback.
    return buildSearchUri(text);
  }

  @Override
  protected void clearDefaultTarget() {
    Prefs.setCurrentDict(null);
  }

  @Override
  protected AppInfo getDefaultTarget() {
    return AppInfo.fromString(Prefs.get().dictApp);
  }

  @Override
  protected boolean isCustomTabsAllowed(String packageName) {
    // Custom tabs are allowed for a package only when that package is installed on the device.
    return CustomTabsHelper.isPackageInstalled(context, packageName);
  }

  @Override
  protected boolean isBlacklisted(String packageName) {
    return Prefs.get().dictIgnored.contains(packageName);
  }

  @Override
  protected boolean isAllowed(String packageName) {
    return KNOWN.contains(packageName);
  }

  @Override
  protected boolean isWhitelisted(String packageName) {
    return Prefs.get().dictApps.contains(packageName);
  }

  @Override
  protected String getChooserTitle() {
    return context.getString(R.string.lookup_dict_chooser);
  }

  @Override
  protected Uri buildSearchUri(String text) {
    // Uri.encode escapes spaces and slashes, so the whole text stays one page name. The subdomain
    // follows the device language, which gives a Wiktionary page in that language.
    return Uri.parse("https://" + DeviceUtil.getLanguage() + ".wiktionary.org/wiki/" + Uri.encode(text));
  }
}
