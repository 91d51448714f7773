// Stand-in for the Facebook SDK's app events (com.facebook.appevents): only the members the app
// calls. Nothing is sent anywhere: each activation is written to the log (tag "AppEventsLogger").
package com.facebook.appevents;

import android.content.Context;
import android.util.Log;

public class AppEventsLogger {

    public static void activateApp(Context context, String applicationId) {
        Log.i("AppEventsLogger", "activateApp " + applicationId);
    }
}
