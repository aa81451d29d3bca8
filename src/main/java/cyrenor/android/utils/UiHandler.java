/*
 * Gives one Handler on the main looper for posting UI work and one shared cached thread pool for
 * background work. The pool makes threads as needed and reuses idle ones. The thread checks
 * compare the current looper with the main looper, and every check variant throws
 * IllegalStateException on failure.
 */
package cyrenor.android.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Posts work to the main looper, or runs it on a background thread pool.
 */
public final class UiHandler {
    private static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Shared by runInBackground and runAsync, which behave identically.
     */
    private static final ExecutorService background = Executors.newCachedThreadPool();

    private UiHandler() {
    }

    /** Always queued on the main looper, even when called on the main thread. */
    public static void post(Runnable runnable) {
        handler.post(runnable);
    }

    public static void postDelayed(Runnable runnable, long delayMillis) {
        handler.postDelayed(runnable, delayMillis);
    }

    /** Runs at once on the main thread, otherwise queues on the main looper. */
    public static void runOnUi(Runnable runnable) {
        // On the main thread the runnable finishes before this returns; from any other thread it
        // runs later.
        if (isMainThread()) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }

    public static void runInBackground(Runnable runnable) {
        background.execute(runnable);
    }

    public static void runAsync(Runnable runnable) {
        background.execute(runnable);
    }

    public static boolean isMainThread() {
        // A thread without a looper has a null myLooper, so it counts as a background thread.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /** Throws IllegalStateException off the main thread. */
    public static void checkUiThread() {
        if (!isMainThread()) {
            throw new IllegalStateException("Not on the UI thread: " + Thread.currentThread().getName());
        }
    }

    /**
     * Same check as checkUiThread, as is assertMainThread.
     */
    public static void checkThread() {
        checkUiThread();
    }

    public static void assertMainThread() {
        checkUiThread();
    }

    /** Throws IllegalStateException on the main thread. */
    public static void checkBackgroundThread() {
        if (isMainThread()) {
            throw new IllegalStateException("On the UI thread");
        }
    }
}
