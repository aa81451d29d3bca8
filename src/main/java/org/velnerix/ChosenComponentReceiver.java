/*
 * Handles the broadcast sent after the user picks a target in a chooser: it reads the chosen
 * component, splits its string form into package and class names, and passes them to the subclass.
 */
package org.velnerix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import cyrenor.android.utils.L;

abstract class ChosenComponentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // EXTRA_CHOSEN_COMPONENT is delivered only from API 22 onward, so older devices stop here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            return;
        }

        Bundle extras = intent.getExtras();
        Object componentName = extras.get(Intent.EXTRA_CHOSEN_COMPONENT);
        if (componentName == null) {
            return;
        }
        String s = String.valueOf(componentName);
        // The names are cut from ComponentName's string form. For example,
        // "ComponentInfo{com.example/.Main}" gives the package "com.example" and the activity
        // ".Main".
        String packageName = s.substring(s.indexOf("{") + 1, s.indexOf("/"));
        String activityName = s.substring(s.indexOf("/") + 1, s.indexOf("}"));

        if (App.debugLogging) {
            L.info("IntentReceiver SELECTED app name: " + packageName);
            L.info("IntentReceiver SELECTED app activity: " + activityName);
        }

        onComponentChosen(context, packageName, activityName);
    }


    protected abstract void onComponentChosen(Context context, String packageName,
                                              String activityName);
}
