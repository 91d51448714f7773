/*
 * Exposes device facts to JavaScript in the help page. Methods marked @JavascriptInterface are
 * callable from the page under interfaceName once a WebView registers the object. getOrientation
 * and getSize read through context, so it must hold a live context before the page calls them.
 */
package com.brivirel.helpers;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;

import java.lang.reflect.Method;

public class JsBridge {

    protected Context context;

    public String interfaceName;

    public JsBridge(Context context, String interfaceName) {
        this.context = context;
        this.interfaceName = interfaceName;
    }

    public JsBridge(Context context) {
        // Uses "AndroidFunction" as the JavaScript name.
        this(context, "AndroidFunction");
    }

    @JavascriptInterface
    public String getManufacturer() {
        return Build.MANUFACTURER;
    }

    @JavascriptInterface
    public String getOrientation() {
        // Any orientation other than landscape, including undefined, reports "port".
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? "land" : "port";
    }

    @JavascriptInterface
    public String getAdditional() {
        return "stub";
    }

    @SuppressWarnings("deprecation")
    @JavascriptInterface
    public String getSize() {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int width;
        int height;
        // Picks the screen size by API level: reflective getRawWidth and getRawHeight on 13 to 16,
        // getRealSize from 17, and getWidth and getHeight below 13.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2 && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                Method mGetRawW = Display.class.getMethod("getRawWidth");
                Method mGetRawH = Display.class.getMethod("getRawHeight");
                width = (Integer) mGetRawW.invoke(display);
                height = (Integer) mGetRawH.invoke(display);
            } catch (Exception e) {
                // A reflection failure becomes an unchecked exception thrown out of the JavaScript
                // call.
                throw new RuntimeException(e);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Point realSize = new Point();
            display.getRealSize(realSize);
            width = realSize.x;
            height = realSize.y;
        } else {
            DisplayMetrics dm = new DisplayMetrics();
            display.getMetrics(dm);
            width = display.getWidth();
            height = display.getHeight();
        }

        // Buckets by the shorter side in pixels. 480x800 gives 480 and "res2"; 720x1280 gives
        // "res3"; exactly 300 gives "res1".
        int minSize = Math.min(width, height);

        if (minSize <= 300) {
            return "res1";
        } else if (minSize <= 600) {
            return "res2";
        } else {
            return "res3";
        }
    }

    @JavascriptInterface
    public void logException(String exceptionMessage) {
        FileLogger.logError("Error in JS: " + exceptionMessage);
    }

    /**
     * Also sets interfaceName back to "AndroidFunction", so after this call the bridge registers
     * under that name whatever the constructor received.
     */
    public void setContext(Context context) {
        this.context = context;
        interfaceName = "AndroidFunction";
    }
}
