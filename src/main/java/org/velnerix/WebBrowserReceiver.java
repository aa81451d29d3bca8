package org.velnerix;

import android.content.Context;
import android.content.Intent;

import java.util.List;

import org.velnerix.book.AppInfo;
import org.velnerix.pref.Prefs;
import org.velnerix.read.widget.DictionaryHelper;
import org.velnerix.read.widget.TranslationHelper;
import org.velnerix.read.widget.WebSearchHelper;

/**
 * Remembers the app picked in a lookup chooser as the default: the dictionary or translator one
 * for the actions below, the web search one otherwise.
 */
public class WebBrowserReceiver extends ChosenComponentReceiver {
    public static final String ACTION_DICT = "org.velnerix.action.CHOSEN_DICT";
    public static final String ACTION_TRAN = "org.velnerix.action.CHOSEN_TRAN";

    private String action;

    @Override
    public void onReceive(Context context, Intent intent) {
        action = intent.getAction();
        super.onReceive(context, intent);
    }

    @Override
    protected void onComponentChosen(Context context, String packageName, String activityName) {
        if (ACTION_DICT.equals(action)) {
            final AppInfo app = find(DictionaryHelper.getEnabledDicts(context), packageName, activityName);
            if (app != null) {
                Prefs.setCurrentDict(app.toString());
            }
        } else if (ACTION_TRAN.equals(action)) {
            final AppInfo app = find(TranslationHelper.getEnabledTrans(context), packageName, activityName);
            if (app != null) {
                Prefs.setCurrentTran(app.toString());
            }
        } else {
            final AppInfo app = WebSearchHelper.findTarget(context, packageName, activityName);
            if (app != null) {
                Prefs.setWebSearchApp(app.toString());
            }
        }
    }

    private static AppInfo find(List<AppInfo> apps, String packageName, String activityName) {
        for (AppInfo app : apps) {
            if (app.matches(packageName, activityName)) {
                return app;
            }
        }
        return null;
    }
}
