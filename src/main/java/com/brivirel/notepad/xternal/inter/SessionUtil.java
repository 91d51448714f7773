/*
 * Decides from pause and resume calls when a new app session starts, and when one does, updates
 * the counters kept in AppPreferences. All state is static, so every activity that reports here
 * shares it.
 */
package com.brivirel.notepad.xternal.inter;

import android.os.SystemClock;

import com.brivirel.notepad.preferences.AppPreferences;

/**
 * Counts the app's sessions for the interstitial rules. Coming back after more than
 * SESSION_GAP_MS away starts a new session, unless the session was locked while away (an
 * interstitial or a picker on screen). A new session resets the per-session counters.
 */
public class SessionUtil {

    static final long SESSION_GAP_MS = 30 * 1000;

    /** Set once the start-app interstitial event has been registered in this process. */
    public static boolean isOnStartEventHappens = false;

    static boolean locked;
    static long pausedAt = -1;

    public static void lockSession() {
        locked = true;
    }

    public static void unlockSession() {
        locked = false;
    }

    public static void onActivityPause() {
        pausedAt = SystemClock.elapsedRealtime();
    }

    public static void onActivityResume() {
        // pausedAt is negative only until the first pause or resume, so the first resume always
        // starts a session. After that a lock blocks a new session, and the gap must exceed 30 000
        // ms: paused at 10 000 and resumed at 40 000 is the same session, while resumed at 40 001
        // is a new one.
        if (pausedAt < 0 || (!locked && SystemClock.elapsedRealtime() - pausedAt > SESSION_GAP_MS)) {
            startSession();
        }
        pausedAt = SystemClock.elapsedRealtime();
    }

    private static void startSession() {
        AppPreferences prefs = AppPreferences.getInstance();
        // The first-launch date is written only while it is still negative, so later sessions keep
        // the first one.
        if (prefs.getFirstLaunchDate() < 0) {
            prefs.setFirstLaunchDate(System.currentTimeMillis());
        }
        prefs.incrementSessionsAfterLaunch();
        prefs.resetInterShownTimes();
        prefs.resetInterEventsTimes();
    }
}
