// Stand-in for the Facebook SDK's app events (com.facebook.appevents): only the members the app
// calls. Nothing is sent anywhere; activations are kept in memory while the app runs.
package com.facebook.appevents;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class AppEventsLogger {

    private static final List<String> activations = new ArrayList<>();

    public static synchronized void activateApp(Context context, String applicationId) {
        activations.add(applicationId);
    }

    /** The application ids activated so far, oldest first. */
    public static synchronized List<String> getActivations() {
        return new ArrayList<>(activations);
    }
}
