// Stand-in for the com.debug.log debug-logging library, which no registry serves: only the
// members the app calls. It writes to logcat.
package com.debug.log;

import android.util.Log;

public class DebugLog {
    private static final String TAG = "DebugLog";

    public static void log(String message) {
        Log.d(TAG, message);
    }

    /** The library's two-argument form; the stand-in writes the message and ignores the number. */
    public static void log(String message, int value) {
        log(message);
    }

    public static void logException(Throwable t) {
        Log.e(TAG, String.valueOf(t), t);
    }
}
