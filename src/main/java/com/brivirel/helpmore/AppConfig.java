/*
 * Static holder filled by init: the application context and an AppSettings made from it. Both
 * getters return null until init runs.
 */
package com.brivirel.helpmore;

import android.content.Context;

/**
 * The help library's configuration: the application context and the settings the host app gives.
 * The library's files also name it com.brivirel.core.AppConfig; they point here.
 */
public class AppConfig {

    private static Context context;
    private static AppSettings settings;

    /**
     * Called once at the app's start, before the help screen or FileLogger is used.
     */
    public static void init(Context appContext) {
        // The application context is kept instead of the one passed in, so the static field never
        // holds an Activity.
        context = appContext.getApplicationContext();
        settings = new AppSettings(context);
    }

    public static Context getContext() {
        return context;
    }

    public static AppSettings getSettings() {
        return settings;
    }
}
