/*
 * Lifecycle contract for an interstitial backend: init with an activity, load, show, and release
 * in onDestroy.
 */
package com.brivirel.notepad.xternal.inter;

import android.app.Activity;

/**
 * One ad network's interstitial, driven by {@link InterstitialAdManager}.
 */
public interface ExtensionInterstitialModule {

    void init(Activity activity);

    /** Shows the ad if it is loaded; otherwise loads it and shows it once loaded. */
    void showInterstitialIfLoaded();

    void load();

    void onDestroy();
}
