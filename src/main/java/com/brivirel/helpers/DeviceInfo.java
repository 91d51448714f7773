/*
 * Builds the support mail's body text from the package's version name and the Build fields.
 */
package com.brivirel.helpers;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Locale;

public class DeviceInfo {

    /**
     * The support mail's text: blank lines to write in, then the app and device details.
     */
    public static String getInfo(Context context) {
        // The version stays empty when the package lookup fails, so the text still builds, just
        // without a version.
        String version = "";
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Three newlines come first so the writer starts above the "-----" separator.
        return "\n\n\n-----\nApp: " + context.getPackageName() + " " + version
                + "\nDevice: " + Build.MANUFACTURER + " " + Build.MODEL
                + "\nAndroid: " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")"
                + "\nLocale: " + Locale.getDefault();
    }
}
