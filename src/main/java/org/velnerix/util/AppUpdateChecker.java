/*
 * Asks the JosApps update client to check for a newer app build and reacts through a callback
 * bound to the calling activity. When the result intent carries an ApkUpgradeInfo under
 * "updatesdk_update_info", the client's own update dialog is shown; any other result shows a toast
 * string. The other callback methods only log in debug builds.
 */
package org.velnerix.util;

import android.app.Activity;
import android.content.Intent;

import com.huawei.hms.jos.JosApps;
import com.huawei.updatesdk.service.appmgr.bean.ApkUpgradeInfo;
import com.huawei.updatesdk.service.otaupdate.CheckUpdateCallBack;

import org.velnerix.R;

import java.io.Serializable;

import org.velnerix.App;

import cyrenor.android.utils.L;
import cyrenor.android.utils.Toaster;

public class AppUpdateChecker {

    public static void checkUpdate(final Activity activity) {
        JosApps.getAppUpdateClient(activity).checkAppUpdate(activity, new UpdateCallback(activity));
    }

    /**
     * The single caller checks instanceof ApkUpgradeInfo before passing the value, so this cast
     * does not fail there.
     */
    private static void showUpdateDialog(Activity activity, Serializable serializable) {
        ApkUpgradeInfo info = (ApkUpgradeInfo) serializable;
        JosApps.getAppUpdateClient(activity).showUpdateDialog(activity, info, true);
    }

    private static class UpdateCallback implements CheckUpdateCallBack {
        /**
         * Used for both the dialog and the toast, so the callback keeps the activity referenced
         * until the check answers.
         */
        private Activity activity;

        @Override
        public void onUpdateInfo(Intent intent) {
            if (intent == null) {
                return;
            }

            // Status, fail cause and fail reason default to 0 or null when absent and feed only
            // the debug log.
            int status = intent.getIntExtra("status", 0);
            int rtnCode = intent.getIntExtra("failcause", 0);

            String rtnMessage = intent.getStringExtra("failreason");
            Serializable info = intent.getSerializableExtra("updatesdk_update_info");

            // A missing extra is null and fails instanceof, so a failed check and a check without
            // an update both show the same toast.
            if (info instanceof ApkUpgradeInfo) {
                if (App.DEBUG) {
                    L.warn("CheckUpdate There is a new update");
                }
                showUpdateDialog(activity, info);
            } else {
                Toaster.show(activity, R.string.sn);
            }

            if (App.DEBUG) {
                final String message = "CheckUpdate onUpdateInfo"
                        + " status: " + status
                        + ", rtnCode: " + rtnCode
                        + ", rtnMessage: " + rtnMessage;
                L.info(message);
            }
        }

        @Override
        public void onMarketInstallInfo(Intent intent) {
            if (App.DEBUG) {
                L.warn("CheckUpdate onMarketInstallInfo");
            }
        }

        @Override
        public void onMarketStoreError(int responseCode) {
            if (App.DEBUG) {
                L.warnf("CheckUpdate onMarketStoreError %d", responseCode);
            }
        }

        @Override
        public void onUpdateStoreError(int responseCode) {
            if (App.DEBUG) {
                L.warnf("CheckUpdate onUpdateStoreError %d", responseCode);
            }
        }


        private UpdateCallback(Activity activity) {
            this.activity = activity;
        }
    }

}
