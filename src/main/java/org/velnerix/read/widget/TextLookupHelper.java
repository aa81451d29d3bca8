/*
 * Sends selected text to an outside app, chosen among apps that accept plain text by PROCESS_TEXT,
 * SEND, WEB_SEARCH or a browsable VIEW. process first tries the stored default target; if that
 * fails, it clears it and builds one intent per collected app. No intent opens a search URI in a
 * browser, one is launched directly, and several go through the system chooser with a broadcast
 * callback. Subclasses supply the receiver, the URIs, default-target storage, the chooser title
 * and the package filters that collectTargets applies.
 */
package org.velnerix.read.widget;

import android.app.PendingIntent;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;

import org.velnerix.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.velnerix.App;
import org.velnerix.book.AppInfo;

import cyrenor.android.utils.L;
import cyrenor.android.utils.Toaster;

public abstract class TextLookupHelper {
  protected Context context;

  public TextLookupHelper(Context context) {
    this.context = context;
  }

  /**
   * Routes by the number of candidate intents. Zero falls back to openInBrowser. One is launched,
   * with the browser as fallback on any exception. Two or more go to the chooser.
   */
  private void processFirstMatch(String text) {
    if (App.debug) {
      L.debug("TextLookupHelper firstProcess");
    }

    List<Intent> shareList = buildLookupIntents(text);
    if (shareList.size() == 0) {
      openInBrowser(text);
    } else if (shareList.size() == 1) {
      try {
        launchIntent(shareList.get(0));
      } catch (Exception e) {
        openInBrowser(text);
      }
    } else {
      startChooser(shareList);
    }

  }

  private void launchIntent(Intent intent) {
    // A VIEW intent opens in a custom tab only when a browser exists, the intent names both a
    // component and a URI, and the subclass allows that package. Everything else starts as an
    // ordinary activity.
    if (Intent.ACTION_VIEW.equals(intent.getAction()) && canOpenInCustomTabs(intent)) {
      CustomTabsHelper.launchUrl(context, intent.getData());
    } else {
      context.startActivity(intent);
    }
  }

  /**
   * Returns false instead of throwing, so process can clear the stored default and fall back. Only
   * unexpected exceptions are reported; a missing activity is logged in debug builds alone.
   */
  private boolean tryLaunchTarget(AppInfo target, String text) {
    if (App.debug) {
      L.debug("TextLookupHelper processNext");
    }

    try {
      final Intent intent = buildLookupIntent(target, text);
      launchIntent(intent);
      return true;
    } catch (ActivityNotFoundException e) {
      if (App.debug) {
        L.warn("TextLookupHelper ActivityNotFoundException");
      }
    } catch (Exception e) {
      if (App.debug) {
        L.warnf("TextLookupHelper %s", e.getMessage());
      }
      L.report(e);
    }

    return false;
  }

  private Intent createExcludingChooser(List<Intent> shareList, IntentSender br) {
    if (App.debug) {
      L.debugf("TextLookupHelper createChooserAnd10 %d", shareList.size());
    }

    // Up to three targets go to the plain chooser with initial intents; beyond that the list is
    // reshaped around a single action.
    final int MAX = 3;

    if (shareList.size() <= MAX) {
      return createSimpleChooser(shareList, br);
    }

    Map<String, List<Intent>> actionIntents = new HashMap<>();
    Set<String> actionComponents = new HashSet<>();

    // Groups intents by action and records every named component as package/class across all
    // actions. An intent with no component is reported and left out of the component set, but it
    // still counts in its action group.
    for (Intent intent : shareList) {
      String action = intent.getAction();
      ComponentName cn = intent.getComponent();

      List<Intent> actionIntentList = actionIntents.get(action);
      if (actionIntentList == null) {
        actionIntentList = new ArrayList<>();
        actionIntents.put(action, actionIntentList);
      }
      actionIntentList.add(intent);

      if (cn == null) {
        L.report(new IllegalStateException());
        continue;
      }

      actionComponents.add(cn.getPackageName() + "/" + cn.getClassName());
    }

    if (App.debug) {
      for (Map.Entry<String, List<Intent>> entry : actionIntents.entrySet()) {
        String action = entry.getKey();
        List<Intent> list = entry.getValue();
        L.infof("action:%s, size:%d", action, list.size());
        for (Intent l : list) {
          L.debugf("%s", l.getComponent());
        }
      }
    }

    List<Intent> guessedList = null;

    // Picks the largest action group; on a tie the group met first wins, and HashMap iteration
    // order decides which that is. For example, 3 SEND, 1 VIEW and 1 PROCESS_TEXT intents select
    // the SEND group.
    for (List<Intent> targetList : actionIntents.values()) {
      if (guessedList == null) {
        guessedList = targetList;
      } else if (targetList.size() > guessedList.size()) {
        guessedList = targetList;
      }
    }

    if (guessedList == null || guessedList.isEmpty()) {
      throw new IllegalStateException();
    }

    PackageManager pm = context.getPackageManager();
    Intent targetIntent = guessedList.get(0);
    String action = targetIntent.getAction();
    if (action == null || action.isEmpty()) {
      throw new IllegalStateException();
    }

    // A generic intent for the chosen action with no component, so the chooser lists the system's
    // own handlers for it.
    Intent queryIntent = buildActionIntent(action, targetIntent);

    List<ComponentName> excludeList = new ArrayList<>();

    // Every system handler of that action that is not among the collected components is excluded,
    // leaving only handlers that were collected.
    List<ResolveInfo> resolveInfos = pm.queryIntentActivities(queryIntent,
        PackageManager.MATCH_ALL);
    for (ResolveInfo r : resolveInfos) {
      String pkg = r.activityInfo.packageName;
      String cls = r.activityInfo.name;

      if (actionComponents.contains(pkg + "/" + cls)) {
        continue;
      }

      excludeList.add(new ComponentName(pkg, cls));
    }

    final List<Intent> alternateList = new ArrayList<>();

    // Intents of the other actions are offered as alternates; in the 3 SEND, 1 VIEW, 1
    // PROCESS_TEXT example, these are the last two.
    for (Intent intent : shareList) {
      if (action.equals(intent.getAction())) {
        continue;
      }

      alternateList.add(intent);
    }

    Intent chooser = Intent.createChooser(queryIntent, getChooserTitle(), br);
    chooser.putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS,
        excludeList.toArray(new Parcelable[0]));

    chooser.putExtra(Intent.EXTRA_ALTERNATE_INTENTS,
        alternateList.toArray(new Parcelable[0]));

    return chooser;
  }

  /**
   * Mutates the caller's list: the first intent is removed to become the chooser target and the
   * rest become initial intents, so a list of 2 yields one target and one extra. The IntentSender
   * overload exists only from LOLLIPOP_MR1, so older versions get no chosen-target callback.
   */
  private Intent createSimpleChooser(List<Intent> shareList, IntentSender br) {
    final String title = getChooserTitle();

    final Intent chooser;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
      chooser = Intent.createChooser(shareList.remove(0), title, br);
    } else {
      chooser = Intent.createChooser(shareList.remove(0), title);
    }
    chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, shareList.toArray(new Parcelable[0]));
    return chooser;
  }

  private ComponentName toComponentName(AppInfo target) {
    return target == null ? null
        : new ComponentName(target.packageName, target.activityName);
  }

  /**
   * Rebuilds a component-less intent of the given action from srcIntent's payload, reading the
   * extra or data that each action uses; an unknown action throws.
   */
  private Intent buildActionIntent(String action, Intent srcIntent) {
    if (action.equals(Intent.ACTION_PROCESS_TEXT)) {
      final String text = srcIntent.getStringExtra(Intent.EXTRA_PROCESS_TEXT);
      return intentProcessText(null, text);
    } else if (action.equals(Intent.ACTION_SEND)) {
      final String text = srcIntent.getStringExtra(Intent.EXTRA_TEXT);
      return intentActionSend(null, text);
    } else if (action.equals(Intent.ACTION_WEB_SEARCH)) {
      final String text = srcIntent.getStringExtra(SearchManager.QUERY);
      return buildWebSearchIntent(null, text);
    } else if (action.equals(Intent.ACTION_VIEW)) {
      final Uri uri = srcIntent.getData();
      return intentActionView(null, uri);
    } else {
      throw new IllegalStateException();
    }
  }

  /**
   * The first action the app matches, in the order PROCESS_TEXT, SEND, WEB_SEARCH, VIEW, decides
   * the intent type. VIEW targets get their URI from the subclass.
   */
  private Intent buildLookupIntent(AppInfo app, String text) {
    if (app.matchesAction(Intent.ACTION_PROCESS_TEXT)) {
      return intentProcessText(app, text);
    } else if (app.matchesAction(Intent.ACTION_SEND)) {
      return intentActionSend(app, text);
    } else if (app.matchesAction(Intent.ACTION_WEB_SEARCH)) {
      return buildWebSearchIntent(app, text);
    } else if (app.matchesAction(Intent.ACTION_VIEW)) {
      return intentViewLookup(app, text);
    } else {
      throw new IllegalStateException();
    }
  }

  private List<Intent> buildLookupIntents(String text) {
    if (App.debug) {
      L.debug("TextLookupHelper getShareList");
    }

    final List<AppInfo> appInfos = getAppList();

    final List<Intent> shareList = new ArrayList<>();

    for (AppInfo app : appInfos) {
      final Intent shareIntent = buildLookupIntent(app, text);
      shareList.add(shareIntent);
    }

    return shareList;
  }

  private Intent intentActionView(AppInfo app, Uri uri) {
    if (App.debug) {
      L.debug("TextLookupHelper intentActionView");
    }

    // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when context is not an activity. A null
    // app leaves the component unset, so the intent resolves implicitly.
    final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

    ComponentName cn = toComponentName(app);
    intent.setComponent(cn);

    return intent;
  }

  private Intent intentViewLookup(AppInfo app, String text) {
    Uri uri = createUri(app, text);
    return intentActionView(app, uri);
  }

  private Intent buildWebSearchIntent(AppInfo app, String text) {
    if (App.debug) {
      L.debug("TextLookupHelper intentWebSearch");
    }

    final Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
    intent.putExtra(SearchManager.QUERY, text);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

    ComponentName cn = toComponentName(app);
    intent.setComponent(cn);

    return intent;
  }

  private boolean canOpenInCustomTabs(Intent intent) {
    if (!CustomTabsHelper.hasBrowser(context)) {
      if (App.debug) {
        L.warn("TextLookupHelper !CustomTabsHelper.isSupporting");
      }
      return false;
    }

    ComponentName component = intent.getComponent();
    Uri uri = intent.getData();
    if (component == null || uri == null) {
      if (App.debug) {
        L.warn("TextLookupHelper component == null || intent.getData() == null");
      }
      return false;
    }

    String packageName = component.getPackageName();
    boolean allow = isCustomTabsAllowed(packageName);

    if (App.debug) {
      if (allow) {
        L.debugf("TextLookupHelper checkCustomTabsAllow %s - [%b]", packageName, allow);
      } else {
        L.warnf("TextLookupHelper checkCustomTabsAllow %s - [%b]", packageName, allow);
      }
    }

    return allow;
  }

  private void startChooser(List<Intent> targetList) {
    if (App.debug) {
      L.debugf("TextLookupHelper processChooser size=%d", targetList.size());
    }

    // The receiver broadcast, wrapped as an IntentSender, lets the system report which target the
    // user picked.
    final Intent intent = getReceiverIntent();

    final PendingIntent pi;

    int sdkInt = Build.VERSION.SDK_INT;

    // From S a PendingIntent must declare its mutability; it is mutable so the system can add the
    // chosen component to it.
    if (sdkInt >= Build.VERSION_CODES.S) {
      pi =
          PendingIntent.getBroadcast(context, 0, intent,
              PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    } else {
      pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    IntentSender br = pi.getIntentSender();

    // EXTRA_ALTERNATE_INTENTS exists only from Q, so older versions get the plain chooser.
    Intent chooserIntent = sdkInt >= Build.VERSION_CODES.Q ?
        createExcludingChooser(targetList, br)
        : createSimpleChooser(targetList, br);

    context.startActivity(chooserIntent);
  }

  /**
   * Queries the handlers of intent and turns each new package into an AppInfo carrying the
   * intent's action. seenPackages is shared across calls, so a package is kept at most once, for
   * its first query and first activity only. A package is marked seen before the filters and the
   * label lookup, so one rejected here is also dropped from later queries.
   */
  protected List<AppInfo> collectTargets(PackageManager pm,
                                         Intent intent,
                                         int flags,
                                         Set<String> seenPackages,
                                         boolean checkBlackWhite) {
    List<AppInfo> apps = new ArrayList<>();

    List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, flags);

    for (ResolveInfo r : resolveInfos) {
      String pkg = r.activityInfo.packageName;
      if (pkg.isEmpty()) {
        continue;
      }

      if (seenPackages.contains(pkg)) {
        continue;
      }

      // One package is skipped for SEND alone, and before it is marked seen, so a later VIEW query
      // can still list it.
      if (intent.getAction() != null
          && intent.getAction().equals(Intent.ACTION_SEND)
          && pkg.equals("com.android.chrome")) {
        continue;
      }

      seenPackages.add(pkg);

      // With filtering on, a blacklisted package is dropped, a whitelisted one passes, and any
      // other must pass isAllowed.
      if (checkBlackWhite) {
        if (isBlacklisted(pkg)) {
          if (App.debug) {
            L.warnf("TextLookupHelper black %s", pkg);
          }
          continue;
        }

        if (isWhitelisted(pkg)) {
          if (App.debug) {
            L.infof("TextLookupHelper white %s", pkg);
          }
        } else {
          if (isAllowed(pkg)) {
            // ok
          } else {
            if (App.debug) {
              L.warnf("TextLookupHelper check %s", pkg);
            }
            continue;
          }
        }
      }

      // A null label means the package's ApplicationInfo could not be read, so the entry is
      // dropped.
      final String label = getAppLabel(pm, pkg);
      if (label == null) {
        if (App.debug) {
          L.warnf("TextLookupHelper %s -> null", pkg);
        }
        continue;
      }
      String cls = r.activityInfo.name;

      if (App.debug) {
        L.infof("TextLookupHelper %s[%s] -> %s", pkg, cls, label);
      }

      apps.add(new AppInfo(pkg, cls, intent.getAction(), label));
    }

    return apps;
  }

  protected List<AppInfo> getAppList() {
    return getAppListFiltered(true);
  }

  protected List<AppInfo> getAppListFiltered(boolean filterOutBlacklisted) {
    Set<String> seenPackages = new HashSet<>();
    return collectAppList(filterOutBlacklisted, seenPackages);
  }

  protected List<AppInfo> collectAppList(boolean filterOutBlacklisted,
                                         Set<String> seenPackages) {
    if (App.debug) {
      L.debug("TranslateHelper getShareList");
    }
    final List<AppInfo> appInfos = new ArrayList<>();

    final PackageManager pm = context.getPackageManager();

    // PROCESS_TEXT is queried only from M, where MATCH_ALL is used for it and for SEND. Below M,
    // SEND uses flags 0, and the VIEW query always does. The query order sets dedup priority: a
    // package handling both PROCESS_TEXT and SEND is listed once, as PROCESS_TEXT.
    int flags = 0;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      flags = PackageManager.MATCH_ALL;
      Intent intent = new Intent(Intent.ACTION_PROCESS_TEXT);
      intent.setType("text/plain");
      appInfos.addAll(
          collectTargets(pm, intent, flags, seenPackages, filterOutBlacklisted));
    }

    Intent sendIntent = new Intent(Intent.ACTION_SEND);
    sendIntent.setType("text/plain");
    appInfos.addAll(
        collectTargets(pm, sendIntent, flags, seenPackages, filterOutBlacklisted));

    Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://google.com"));
    viewIntent.addCategory(Intent.CATEGORY_BROWSABLE);
    appInfos.addAll(
        collectTargets(pm, viewIntent, 0, seenPackages, filterOutBlacklisted));

    return appInfos;
  }

  /**
   * For a fixed set of packages, a vendor word is prepended to the system label. Any lookup
   * failure returns null, so collectTargets drops the package.
   */
  protected String getAppLabel(PackageManager pm, String packageName) {
    String extra = "";

    if (packageName.equals("com.google.android.apps.translate")) {
      extra += "Google ";
    }

    if (packageName.equals("ru.yandex.translate")) {
      extra += "Yandex ";
    }

    if (packageName.equals("livio.pack.lang.en_US")) {
      extra += "Livio ";
    }

    if (packageName.equals("com.sec.android.app.dictionary")) {
      extra += "Android ";
    }

    if (packageName.equals("com.diotek.sec.lookup.dictionary")) {
      extra += "Android ";
    }

    if (packageName.equals("fr.nghs.android.dictionnaires")) {
      extra += "NGNS.fr ";
    }

    if (packageName.equals("com.tfd.mobile.TfdSearch")) {
      extra += "Farlex ";
    }

    final String label;
    try {
      label = extra + (String) pm.getApplicationLabel(
          pm.getApplicationInfo(packageName, 0));
    } catch (final Exception exception) {
      return null;
    }

    // This package gets a fixed label, but only after the lookup above succeeded, so it is still
    // dropped when its info cannot be read.
    if (packageName.equals("com.abbyy.mobile.lingvo.market")) {
      return "ABBYY Lingvo Dictionaries";
    }

    return label;
  }

  protected Intent intentActionSend(AppInfo target, String text) {
    if (App.debug) {
      L.debug("TextLookupHelper intentActionSend");
    }

    final Intent shareIntent = new Intent();
    shareIntent.setType("text/plain");
    shareIntent.setAction(Intent.ACTION_SEND);

    shareIntent.putExtra(Intent.EXTRA_TEXT, text);
    shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

    ComponentName cn = toComponentName(target);
    shareIntent.setComponent(cn);

    return shareIntent;
  }

  protected Intent intentProcessText(AppInfo target, String text) {
    // PROCESS_TEXT exists only from M; below it the same target gets a SEND intent instead.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      return intentActionSend(target, text);
    }

    if (App.debug) {
      L.debug("TextLookupHelper intentProcessText");
    }

    final Intent shareIntent = new Intent();
    shareIntent.setType("text/plain");
    shareIntent.setAction(Intent.ACTION_PROCESS_TEXT);

    shareIntent.putExtra(Intent.EXTRA_PROCESS_TEXT, text);
    shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

    ComponentName cn = toComponentName(target);
    shareIntent.setComponent(cn);

    return shareIntent;
  }

  /**
   * With checkDefaultTarget false, or no stored default, the default is ignored. A default that
   * fails to launch is cleared before the normal flow runs, so later calls skip it.
   */
  public void process(String text, boolean checkDefaultTarget) {
    if (App.debug) {
      L.debugf("TextLookupHelper process %s [%b]", text, checkDefaultTarget);
    }

    final AppInfo defaultTarget = getDefaultTarget();

    if (defaultTarget == null || !checkDefaultTarget) {
      processFirstMatch(text);
      return;
    }

    if (!tryLaunchTarget(defaultTarget, text)) {
      clearDefaultTarget();
      processFirstMatch(text);
    }
  }

  /**
   * Hooks for subclasses: the chooser callback receiver, the VIEW URI for an app, default-target
   * storage, the custom-tab and package filters, the chooser title and the fallback search URI.
   */
  protected abstract Intent getReceiverIntent();

  protected abstract Uri createUri(AppInfo app, String text);

  protected abstract void clearDefaultTarget();

  protected abstract AppInfo getDefaultTarget();

  protected abstract boolean isCustomTabsAllowed(String packageName);

  protected abstract boolean isBlacklisted(String packageName);

  protected abstract boolean isAllowed(String packageName);

  protected abstract boolean isWhitelisted(String packageName);

  protected abstract String getChooserTitle();

  protected abstract Uri buildSearchUri(String text);

  /**
   * If no activity resolves the search URI, the user gets a toast and nothing launches. Otherwise
   * a custom tab is preferred when a browser exists.
   */
  protected void openInBrowser(String text) {
    final Uri uri = buildSearchUri(text);
    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
    intent.addCategory(Intent.CATEGORY_BROWSABLE);

    if (intent.resolveActivity(context.getPackageManager()) == null) {
      Toaster.show(context, R.string.fj);
      return;
    }

    if (CustomTabsHelper.hasBrowser(context)) {
      CustomTabsHelper.launchUrl(context, uri);
    } else {
      context.startActivity(intent);
    }
  }
}
