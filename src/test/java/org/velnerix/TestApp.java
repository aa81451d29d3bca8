/*
 * Hooks into Robolectric's test lifecycle, which builds this application for each test and calls
 * beforeTest and afterTest around it. Statics are reset through clear, which nulls a static field
 * by reflection so the next use starts from nothing.
 */
package org.velnerix;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;

import org.robolectric.TestLifecycleApplication;
import org.velnerix.pref.Prefs;
import org.velnerix.read.widget.CustomTabsHelper;
import org.velnerix.service.Scanner;

import de.greenrobot.event.EventBus;

/**
 * The app as each test runs it, as on a new process: a fresh bus and settings read anew before the
 * test; after it, a scan that it started is let finish (the next test's reset would drop the
 * main-looper tasks that the scan waits for).
 */
public class TestApp extends App implements TestLifecycleApplication {

    /** Work runs on the test's WorkManager, synchronously, and delayed work only when a test says. */
    @Override
    public void onCreate() {
        // The test WorkManager is set up before super.onCreate, so it is in place for anything
        // App's onCreate does with work. SynchronousExecutor runs enqueued work on the calling
        // thread.
        WorkManagerTestInitHelper.initializeTestWorkManager(this,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        super.onCreate();
    }

    @Override
    public void beforeTest(Method method) {
        // Nulling these statics leaves no bus or settings instance from the previous test.
        clear(EventBus.class, "defaultInstance");
        clear(Prefs.class, "current");
        // The browsers that CustomTabsHelper found stay in statics, which a new process would not have.
        for (String cached : new String[]{"builder", "browser", "browsers"}) {
            clear(CustomTabsHelper.class, cached);
        }
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
        try {
            // This runs at most 1500 rounds of 10 ms of looper time plus a 5 ms sleep, about 7.5
            // seconds of real time. If the scan still runs after that, the test ends anyway.
            for (int i = 0; i < 1500 && Scanner.isScanning(); i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                Thread.sleep(5);
            }
        } catch (InterruptedException e) {
            // The interrupt flag is set again so the runner still sees it.
            Thread.currentThread().interrupt();
        }
        // Settings are dropped again, so any read while the scan finished do not carry into the
        // next test.
        clear(Prefs.class, "current");
    }

    public static void clear(Class<?> type, String name) {
        try {
            final Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            // Passing null as the target works only for a static field. A missing field or a
            // failed access becomes an IllegalStateException that fails the test.
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
