/*
 * Writes the first-run time once into the client's preferences file, as the current epoch
 * milliseconds in decimal text.
 */
package com.brivirel.appmessages;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * First step of the client's start: keeps the time of the very first run ("firstTime"), from which
 * AppMessagesManager.getDaysSinceFirstRun(false) counts.
 */
final class SdkInitializer {

    private SdkInitializer() {
    }

    static void initialize(Context context) {

        SharedPreferences prefs = context.getSharedPreferences(PreferenceStore.FILE_NAME, Context.MODE_PRIVATE);
        // Only the first call writes; later runs keep the stored time.
        if (!prefs.contains("firstTime")) {
            prefs.edit().putString("firstTime", String.valueOf(System.currentTimeMillis())).apply();
        }
    }
}
