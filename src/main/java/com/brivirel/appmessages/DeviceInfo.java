/*
 * Wraps an Android Context to report device and app attributes that AppMessagesManager uses in
 * requests and preference keys: the app version name, OS release, locale, screen size,
 * connectivity, installed packages and the Wi-Fi MAC address. System services and the Wi-Fi
 * permission are resolved once in the constructor, while all other values are read fresh on each
 * call.
 */
package com.brivirel.appmessages;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import java.lang.reflect.Method;
import java.util.Locale;

class DeviceInfo {

    private final WindowManager windowManager;
    private final ConnectivityManager connectivityManager;
    private Display display;
    private final boolean hasWifiPermission;
    private Context context;

    protected DeviceInfo(Context context) {

        this.context = context;
        windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
        connectivityManager = (ConnectivityManager) this.context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        display = windowManager.getDefaultDisplay();
        hasWifiPermission = checkWifiPermission();
    }

    /**
     * Checked only once, so a permission granted later is not seen until a new DeviceInfo is
     * built.
     */
    private boolean checkWifiPermission() {

        final String permission = "android.permission.ACCESS_WIFI_STATE";
        final int result = context.getPackageManager()
                .checkPermission(permission, context.getPackageName());
        return result == PackageManager.PERMISSION_GRANTED;
    }

    int getOrientation() {
        return context.getResources().getConfiguration().orientation;
    }

    /**
     * A package is reported as installed exactly when its ApplicationInfo lookup does not throw
     * NameNotFoundException.
     */
    boolean isPackageInstalled(String packageName) {

        boolean exists = false;

        try {
            context.getPackageManager().getApplicationInfo(packageName, 0);
            exists = true;
        } catch (PackageManager.NameNotFoundException e) {
            // ignored
        }

        return exists;
    }

    /**
     * Returns "0" when the package lookup fails; this string becomes part of several preference
     * keys.
     */
    String getAppVersion() {

        String vers = "0";
        try {
            vers = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        return vers;
    }

    String getSdkVersion() {
        return "4.1.52";
    }

    String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Throws UnsupportedOperationException without the permission, which buildRequest catches. A
     * null or empty address is replaced by the literal "android_id".
     */
    String getMacAddress() {

        if (!hasWifiPermission) {
            throw new UnsupportedOperationException();
        }

        WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        final String mac = manager.getConnectionInfo().getMacAddress();
        return mac == null || mac.length() == 0 ? "android_id" : mac;
    }

    /**
     * Chinese with a TW locale maps to "zt"; every other locale returns its plain language code.
     */
    String getLanguage() {

        Locale locale = Locale.getDefault();
        final String lang = "zh".equals(locale.getLanguage()) && locale.toString().contains("TW")
                ? "zt"
                : locale.getLanguage();
        return lang;
    }

    /**
     * For example, zh_TW gives "zt_TW", en_US is returned as is, and "de" with no country gives
     * "de_DE".
     */
    String getLocale() {

        Locale locale = Locale.getDefault();

        if ("zh".equals(locale.getLanguage()) && locale.toString().contains("TW")) {
            return "zt_TW";
        }

        final String country = locale.getCountry();
        return country == null || country.length() == 0
                ? locale.getLanguage() + "_" + locale.getLanguage().toUpperCase()
                : locale.toString();
    }

    boolean isNetworkAvailable() {

        NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
        return ni != null && ni.isConnectedOrConnecting();
    }

    /**
     * API 13 to 16 read the raw size through reflection, and any failure is rethrown as a
     * RuntimeException. API 17 and later use getRealSize, and older releases use the deprecated
     * width and height. The result looks like "1080x1920".
     */
    @SuppressLint("NewApi")
    String getScreenResolution() {

        Point p = new Point();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2 && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                Method mGetRawW = Display.class.getMethod("getRawWidth");
                Method mGetRawH = Display.class.getMethod("getRawHeight");
                p.x = (Integer) mGetRawW.invoke(display);
                p.y = (Integer) mGetRawH.invoke(display);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            display.getRealSize(p);
        } else {
            p.x = display.getWidth();
            p.y = display.getHeight();
        }

        return p.x + "x" + p.y;
    }
}
