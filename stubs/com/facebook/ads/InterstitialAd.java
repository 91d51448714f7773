// Stand-in for Facebook Audience Network (com.facebook.ads): only the members the app calls.
// No network is reached: a load succeeds with an ad that shows nothing, and show() reports the
// ad as displayed and then dismissed. Callbacks come later on the main thread, as the SDK's do.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd implements Ad {
    private InterstitialAdListener listener;
    private boolean loaded;
    private boolean destroyed;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Context and placement ID are ignored here; the SDK requests ads for that placement.
     */
    public InterstitialAd(Context context, String placementId) {
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (destroyed) {
                    if (listener != null) listener.onError(InterstitialAd.this, new AdError(2001, "Ad destroyed"));
                    return;
                }
                loaded = true;
                if (listener != null) listener.onAdLoaded(InterstitialAd.this);
            }
        });
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public boolean show() {
        if (!loaded) return false;
        loaded = false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onInterstitialDisplayed(InterstitialAd.this);
                    listener.onInterstitialDismissed(InterstitialAd.this);
                }
            }
        });
        return true;
    }

    public void destroy() {
        destroyed = true;
        loaded = false;
    }
}
