package org.velnerix.book;

import android.graphics.drawable.Drawable;

import org.velnerix.App;

import cyrenor.android.utils.L;

public class AppInfo {
    public Drawable appIcon;
    public final String label;
    public final String packageName, activityName,
            action;

    /**
     * Part order is package, activity, action, label, the same order toString() writes. Fewer
     * than four parts throws.
     */
    public AppInfo(String[] parts) {
        this(parts[0], parts[1], parts[2], parts[3]);
    }

    public static AppInfo fromString(final String str) {
        if (App.DEBUG) {
            L.log("AppInfo create %s", str);
        }

        if (str == null || str.isEmpty()) {
            return null;
        }

        try {
            // The split is on a literal '|', into four parts at most, so the label, written last,
            // keeps any '|' it holds and may be empty: "a|1|/d|x|y" gives label "x|y".
            final String[] parts = str.split("\\|", 4);
            return new AppInfo(parts);
        } catch (Exception ex) {
            if (App.DEBUG) {
                L.logError("AppInfo create %s", ex.toString());
            }
            return null;
        }
    }

    public boolean matchesAction(final String action) {
        return this.action.equals(action);
    }

    public boolean matches(final String packageName, final String activityName) {
        return this.packageName.equals(packageName) && this.activityName.equals(activityName);
    }

    @Override
    public String toString() {
        return packageName + '|' + activityName + '|'
                + action + '|' + label;
    }

    public AppInfo(String packageName, String activityName, String action, String label) {
        this.packageName = packageName;
        this.activityName = activityName;
        this.action = action;
        this.label = label;
    }
}
