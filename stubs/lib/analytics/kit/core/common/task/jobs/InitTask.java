package lib.analytics.kit.core.common.task.jobs;

import lib.analytics.kit.core.common.task.executor.BackgroundTask;

/**
 * A stand-in for the HMS Analytics kit's start-up task; this stand-in keeps no push token, so it
 * has nothing to restore.
 */
public class InitTask implements BackgroundTask {
    @Override
    public void run() {
    }
}
