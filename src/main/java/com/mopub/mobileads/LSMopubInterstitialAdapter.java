/*
 * Adapts an interstitial object from the third-party ad SDK to MoPub's custom event interstitial
 * contract. loadInterstitial checks the context and the slotId extra, builds the interstitial
 * once, installs a listener and calls b(). The listener reports load, failure, dismissal and
 * clicks back to MoPub. showInterstitial calls c() only when d() returns true and then reports the
 * ad shown. onInvalidate detaches the listener and calls a().
 */
package com.mopub.mobileads;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.lifestreet.android.lsmsdk.ae;
import com.lifestreet.android.lsmsdk.ai;
import com.lifestreet.android.lsmsdk.p;
import com.lifestreet.android.lsmsdk.w;
import com.lifestreet.android.lsmsdk.z;

import java.util.Map;

public class LSMopubInterstitialAdapter extends CustomEventInterstitial {
    /**
     * Built on the first load only, so the slot id and the true flag set there are not updated by
     * later loads.
     */
    private z interstitial;
    /**
     * Overwritten on each load; the callbacks read it when they fire, so they report to the latest
     * MoPub listener.
     */
    public CustomEventInterstitialListener mCustomEventInterstitialListener;


    @Override
    protected void loadInterstitial(final Context context,
                                 final CustomEventInterstitialListener customEventInterstitialListener,
                                 Map<String, Object> localExtras,
                                 Map<String, String> serverExtras) {

        mCustomEventInterstitialListener = customEventInterstitialListener;
        if (context == null) {
            // Fails immediately with NETWORK_INVALID_STATE without building anything.
            mCustomEventInterstitialListener.onInterstitialFailed(MoPubErrorCode.NETWORK_INVALID_STATE);
        }

        else if (hasSlotId(serverExtras)) {
            String temp_slot_id = serverExtras.get("slotId");
            if (interstitial == null) {
                interstitial = new z(context);
                interstitial.a(temp_slot_id);
                interstitial.a(true);
            }
            // Each load installs a fresh listener, replacing the one from any earlier load, before
            // b() is called.
            attachListener();
            interstitial.b();
        } else {
            mCustomEventInterstitialListener.onInterstitialFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
            Log.d("MoPub", "LS inter ad failed to load." + MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
        }

    }

    private void attachListener() {
        if (interstitial != null) {
            interstitial.a(new ae() {
                // Callbacks taking a p are all ignored here; only four of those taking a w are
                // forwarded.
                @Override
                public void onReceiveAd(p<?> slotTag, View view) {

                }

                @Override
                public void onFailedToReceiveAd(p<?> slotTag, View view) {

                }

                @Override
                public void onPresentScreen(p<?> slotTag, View view) {

                }

                @Override
                public void onDismissScreen(p<?> slotTag, View view) {

                }

                @Override
                public void onLeaveApplication(p<?> slotTag, View view) {

                }

                @Override
                public void onClick(p<?> slotTag, View view) {

                }

                @Override
                public void onDestroyCustomEventBannerAdapter(p<?> slotTag, String view) {

                }

                @Override
                public void onReceiveInterstitialAd(w<?> slotTag, Object view) {
                    mCustomEventInterstitialListener.onInterstitialLoaded();
                }

                @Override
                public void onFailedToReceiveInterstitialAd(w<?> slotTag, Object view) {
                    // Every receive failure is reported as UNSPECIFIED, and no detail from the SDK
                    // is passed on.
                    mCustomEventInterstitialListener.onInterstitialFailed(MoPubErrorCode.UNSPECIFIED);
                }

                @Override
                public void onPresentInterstitialScreen(w<?> slotTag, Object view) {

                }

                @Override
                public void onDismissInterstitialScreen(w<?> slotTag, Object view) {
                    mCustomEventInterstitialListener.onInterstitialDismissed();
                }

                @Override
                public void onLeaveApplicationInterstitial(w<?> slotTag, Object view) {

                }

                @Override
                public void onClickInterstitialAd(w<?> slotTag, Object view) {
                    mCustomEventInterstitialListener.onInterstitialClicked();
                }

                @Override
                public void onClose(p<?> slotTag, View view) {

                }

                @Override
                public void onDestroyCustomEventInterstitialAdapter(w<?> slotTag, String view) {

                }

                @Override
                public void onFailedToLoadSlotView(ai view) {

                }
            });
        }
    }

    @Override
    protected void showInterstitial() {
        // If d() returns false, nothing is shown and no shown event is reported.
        if(interstitial.d()){
            interstitial.c();
            mCustomEventInterstitialListener.onInterstitialShown();
        }
    }

    @Override
    protected void onInvalidate() {
        Log.d("RFMMopubInterstitial","LS CustomEventBanner: onInvalidate");

        try {
            if (interstitial != null) {
                // The cast picks the a(ae) overload, because a bare null would also match
                // a(String). Any exception from this cleanup is caught and logged.
                interstitial.a((ae) null);
                interstitial.a();
            }
        } catch (Exception e) {
            Log.d("RFMMopubInterstitial", "LS CustomeEventBanner: " + "Failed to clean custom banner with error,  " + e.toString());
        }
    }

    private boolean hasSlotId(Map<String, String> serverExtras) {
        // Only the key's presence is checked; a null or empty value still passes.
        return serverExtras.containsKey("slotId");
    }

    public static int getFillParentLP() {
        // FILL_PARENT is returned on every API level, so the version check does not change the
        // result.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            return ViewGroup.LayoutParams.FILL_PARENT;
        } else {
            return ViewGroup.LayoutParams.FILL_PARENT;
        }
    }


}
