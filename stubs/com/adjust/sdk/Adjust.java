// Stand-in for the Adjust attribution SDK (com.adjust.sdk): only the members the app calls.
// Nothing is sent anywhere; tracked events wait in a local queue while the app runs.
package com.adjust.sdk;

import java.util.ArrayList;
import java.util.List;

public class Adjust {

    private static AdjustConfig config;
    private static final List<AdjustEvent> queue = new ArrayList<>();

    public static void onCreate(AdjustConfig adjustConfig) {
        config = adjustConfig;
    }

    public static synchronized void trackEvent(AdjustEvent event) {
        if (config != null) {
            queue.add(event);
        }
    }

    public static void onResume() {
    }

    public static void onPause() {
    }

    /** Events tracked since the SDK was created, oldest first. */
    public static synchronized List<AdjustEvent> getQueuedEvents() {
        return new ArrayList<>(queue);
    }
}
