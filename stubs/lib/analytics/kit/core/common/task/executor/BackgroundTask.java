package lib.analytics.kit.core.common.task.executor;

/**
 * A stand-in for the HMS Analytics kit's background task type: a Runnable run by TaskExecutor.
 */
public interface BackgroundTask extends Runnable {
}
