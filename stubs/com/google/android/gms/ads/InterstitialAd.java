// Stand-in for Google Mobile Ads (com.google.android.gms.ads, before v20): only the members the
// app calls. No network is reached: a load with an ad unit succeeds with an ad that shows
// nothing, one without fails as an invalid request. Callbacks come later on the main thread.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private AdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (adUnitId == null) {
                    if (listener != null) listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
                    return;
                }
                loaded = true;
                if (listener != null) listener.onAdLoaded();
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Only clears the loaded flag and calls no listener; the SDK shows the ad full screen and
     * reports it opened and closed.
     */
    public void show() {
        if (!loaded) return;
        loaded = false;
    }
}
