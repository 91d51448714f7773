// Stand-in for the com.debug.log debug-logging library, which no registry serves: only the
// members the app calls. It writes to logcat.
package com.debug.log;

import android.util.Log;

public class DebugLog {
    private static final String TAG = "DebugLog";

    public static void log(String message) {
        Log.d(TAG, message);
    }

    public static void logException(Throwable t) {
        Log.e(TAG, String.valueOf(t), t);
    }
}
