// Stand-in for the Adjust attribution SDK (com.adjust.sdk): only the members the app calls.
// Nothing is sent anywhere: each event tracked after onCreate is written to the log (tag "Adjust").
package com.adjust.sdk;

import android.util.Log;

public class Adjust {

    private static AdjustConfig config;

    public static void onCreate(AdjustConfig adjustConfig) {
        config = adjustConfig;
    }

    public static void trackEvent(AdjustEvent event) {
        if (config != null) {
            Log.i("Adjust", event.toString());
        }
    }

    /**
     * Empty here; the Adjust SDK tracks sessions from it.
     */
    public static void onResume() {
    }

    public static void onPause() {
    }
}
