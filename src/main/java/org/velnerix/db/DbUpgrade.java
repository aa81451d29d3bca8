/*
 * Holds one volatile flag that any thread can read without locking; it is set through setRunning.
 */
package org.velnerix.db;

/**
 * Tells whether the library database is being upgraded to a newer schema right now.
 */
public class DbUpgrade {
    private static volatile boolean running;

    public static boolean isRunning() {
        return running;
    }

    public static void setRunning(boolean running) {
        DbUpgrade.running = running;
    }
}
