package lib.analytics.kit.core.common.task.executor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A stand-in for the HMS Analytics kit's task executor: one background thread, tasks in order.
 */
public class TaskExecutor {
    private static final TaskExecutor INSTANCE = new TaskExecutor();

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static TaskExecutor getInstance() {
        return INSTANCE;
    }

    public void execute(BackgroundTask task) {
        executor.execute(task);
    }
}
