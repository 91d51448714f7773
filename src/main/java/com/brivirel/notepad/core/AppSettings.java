/*
 * A lazily created singleton that answers layout and build questions. Sizes are computed again on
 * every call from the application's current display metrics, so they follow rotation without any
 * caching, and dp values are converted through the density. Build answers come straight from the
 * AppConfig constants, and the rest are fixed values.
 */
package com.brivirel.notepad.core;

import android.graphics.Point;
import android.util.DisplayMetrics;

import com.brivirel.notepad.NotepadApplication;
import com.brivirel.notepad.core.model.AppMode;
import com.brivirel.notepad.core.model.Theme;
import com.brivirel.notepad.core.types.Orientation;

/** Device and build settings, read from the current display and AppConfig. */
public final class AppSettings {

    private static AppSettings instance;

    public static synchronized AppSettings getInstance() {
        if (instance == null) {
            instance = new AppSettings();
        }
        return instance;
    }

    /**
     * Read from the application's resources rather than an activity's, so every call sees the
     * metrics of the current configuration.
     */
    private DisplayMetrics metrics() {
        return NotepadApplication.getInstance().getResources().getDisplayMetrics();
    }

    private int dp(float dp) {
        // Rounded to the nearest pixel: 160 dp at density 1.5 gives 240 px, and 48 dp at density
        // 2.625 gives 126 px.
        return Math.round(dp * metrics().density);
    }

    /** Pixel size of the display, in the current orientation. */
    public Point getScreenSize() {
        DisplayMetrics metrics = metrics();
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }

    public Point getDisplaySize() {
        return getScreenSize();
    }

    public Orientation getOrientation() {
        Point size = getScreenSize();
        // A square screen counts as portrait, because only a width strictly greater than the
        // height gives LANDSCAPE.
        return size.x > size.y ? Orientation.LANDSCAPE : Orientation.PORTRAIT;
    }

    /** Size of a notepad tile's thumbnail: a quarter of the screen. */
    public Point getThumbnailSize() {
        Point size = getScreenSize();
        // Integer division: a 1080 x 1920 screen gives 270 x 480.
        return new Point(size.x / 4, size.y / 4);
    }

    /** Decode size of previews in the grid and the page list: a third of the screen. */
    public Point getPreviewSize() {
        Point size = getScreenSize();
        // A 1080 x 1920 screen gives 360 x 640, and a fraction is dropped, so a width of 1000
        // gives 333.
        return new Point(size.x / 3, size.y / 3);
    }

    public int getColumnWidth() {
        return dp(160);
    }

    public int getHeaderHeight() {
        return dp(48);
    }

    public int getTopBarHeight() {
        return getHeaderHeight();
    }

    public int getTopOffset() {
        return getHeaderHeight();
    }

    /** Milliseconds between all layers loaded and the page shown. */
    public long getLayersShowDelay() {
        return 300;
    }

    public boolean isLayerWrapperHidden() {
        return false;
    }

    public boolean isCustomTemplateUnsupported() {
        return false;
    }

    public boolean isPro() {
        // Derived from the free flag, so this build is never pro.
        return !AppConfig.IS_FREE;
    }

    public Theme getTheme() {
        return Theme.DEFAULT;
    }

    public boolean isColorPaperOnly() {
        return false;
    }

    public AppMode getMode() {
        // The free build gets NORMAL and any other build gets FULL.
        return AppConfig.IS_FREE ? AppMode.NORMAL : AppMode.FULL;
    }

    public Market getMarket() {
        return AppConfig.MARKET;
    }
}
