package com.brivirel.notepad.activity.analytics;

/**
 * Marks the time the user last came back to the notepad grid.
 */
public class SessionTracker {

    private static long lastUpdate;

    public static synchronized void update() {
        lastUpdate = System.currentTimeMillis();
    }
}
