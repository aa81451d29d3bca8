/*
 * Fills in the translation hooks of TextLookupHelper: which apps may receive text, which are
 * switched on or ignored in settings, the receiver intent, the chooser title and the default
 * target kept in preferences. Each static helper builds a short-lived instance. Those for the
 * lists and the default target pass a null language, because they never build a web address.
 * createUri and the fallback produce the same Google Translate web address, with the source
 * language left to detection and the target set to language.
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
import org.velnerix.pref.Prefs;

/**
 * Translator variant: known translator apps and the ones checked in settings are offered, the
 * unchecked ones never; without any, Google Translate's web page translates into the chosen
 * language.
 */
public class TranslationHelper extends TextLookupHelper {
  /**
   * The package names of the two translator apps that count as allowed without being listed in
   * settings.
   */
  private static final List<String> KNOWN = Arrays.asList("com.google.android.apps.translate",
      "ru.yandex.translate");

  private final String language;

  public TranslationHelper(Context context, String language) {
    super(context);
    this.language = language;
  }

  public static void processText(Context context, String text, String language,
                                 boolean checkDefaultTarget) {
    new TranslationHelper(context, language).process(text, checkDefaultTarget);
  }

  public static AppInfo getDefaultTarget(Context context) {
    return new TranslationHelper(context, null).getDefaultTarget();
  }

  /** Every candidate, checked or not (the settings list). */
  public static List<AppInfo> getTrans(Context context) {
    return new TranslationHelper(context, null).getAppListFiltered(false);
  }

  public static List<AppInfo> getEnabledTrans(Context context) {
    return new TranslationHelper(context, null).getAppList();
  }

  @Override
  protected Intent getReceiverIntent() {
    return new Intent(WebBrowserReceiver.ACTION_TRAN, null, context, WebBrowserReceiver.class);
  }

  @Override
  protected Uri createUri(AppInfo app, String text) {
    return buildSearchUri(text);
  }

  @Override
  protected void clearDefaultTarget() {
    Prefs.setCurrentTran(null);
  }

  @Override
  protected AppInfo getDefaultTarget() {
    return AppInfo.fromString(Prefs.get().transApp);
  }

  @Override
  protected boolean isCustomTabsAllowed(String packageName) {
    // Custom tabs are allowed only for a package that is installed on the device.
    return CustomTabsHelper.isPackageInstalled(context, packageName);
  }

  @Override
  protected boolean isBlacklisted(String packageName) {
    return Prefs.get().tranIgnored.contains(packageName);
  }

  @Override
  protected boolean isAllowed(String packageName) {
    return KNOWN.contains(packageName);
  }

  @Override
  protected boolean isWhitelisted(String packageName) {
    return Prefs.get().tranApps.contains(packageName);
  }

  @Override
  protected String getChooserTitle() {
    return context.getString(R.string.lookup_tran_chooser);
  }

  @Override
  protected Uri buildSearchUri(String text) {
    // appendQueryParameter encodes the text, so spaces or ampersands in it stay inside the text
    // parameter.
    return Uri.parse("https://translate.google.com/").buildUpon().appendQueryParameter("sl", "auto")
        .appendQueryParameter("tl", language).appendQueryParameter("text", text).build();
  }
}
