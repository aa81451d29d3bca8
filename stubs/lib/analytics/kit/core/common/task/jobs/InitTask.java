package lib.analytics.kit.core.common.task.jobs;

import lib.analytics.kit.core.app.AppInfo;
import lib.analytics.kit.core.common.context.global.GlobalContext;
import lib.analytics.kit.core.common.storage.SharedPrefs;
import lib.analytics.kit.core.common.task.executor.BackgroundTask;

/**
 * A stand-in for the HMS Analytics kit's start-up task: restores the stored push token into the
 * config.
 */
public class InitTask implements BackgroundTask {
    @Override
    public void run() {
        String token = SharedPrefs.getString(AppInfo.getContext(), "global_v2", "push_token", "");
        GlobalContext.getInstance().getConfig().storePushToken(token);
    }
}
