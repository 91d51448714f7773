/*
 * Wraps a slot view from the third-party ad SDK as a MoPub custom event banner. loadBanner checks
 * the context and the slotId server extra, creates the slot view on the first load only, installs
 * a listener and calls b() on the view. The listener forwards load, failure and click events to
 * the MoPub banner listener and ignores the rest. onInvalidate detaches the listener, calls a()
 * and removes the view from its parent.
 */
package com.mopub.mobileads;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.lifestreet.android.lsmsdk.ae;
import com.lifestreet.android.lsmsdk.ai;
import com.lifestreet.android.lsmsdk.p;
import com.lifestreet.android.lsmsdk.w;
import com.mopub.common.util.Views;

import java.util.Map;

public class LSMopubBannerAdapter extends CustomEventBanner {
    /**
     * Created once and reused, so the slot tag stays the one from the first load even if later
     * server extras carry a different slotId.
     */
    private ai slotView;
    /**
     * Replaced on every load; the installed callbacks read this field when they fire, so events go
     * to the most recent MoPub listener.
     */
    private CustomEventBannerListener listener;

    @Override
    protected void loadBanner(final Context context,
                              final CustomEventBannerListener listener,
                              Map<String, Object> localExtras,
                              Map<String, String> serverExtras) {
        this.listener = listener;
        // A null context fails at once with NETWORK_INVALID_STATE, and no view is created.
        if (context == null) {
            this.listener.onBannerFailed(MoPubErrorCode.NETWORK_INVALID_STATE);
        }

        else if (hasSlotId(serverExtras)) {
            String temp_slot_id = serverExtras.get("slotId");
            if (slotView == null) {
                slotView = new ai(context);
                slotView.setSlotTag(temp_slot_id);
            }
            // The listener is installed before b() is called on the view, and a fresh one replaces
            // the old listener on each load.
            attachListener();
            slotView.b();
        } else {
            this.listener.onBannerFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
            Log.d("MoPub", "LS banner ad failed to load." + MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
        }
    }

    private void attachListener() {
        if (slotView != null) {
            slotView.setListener(new ae() {
                @Override
                public void onReceiveAd(p<?> slot, View view) {
                    // The slot view itself is passed to MoPub as the banner view.
                    LSMopubBannerAdapter.this.listener.onBannerLoaded(slotView);
                }

                @Override
                public void onFailedToReceiveAd(p<?> slot, View view) {
                    LSMopubBannerAdapter.this.listener.onBannerFailed(MoPubErrorCode.UNSPECIFIED);
                }

                // Presentation, dismissal, leave-application and close callbacks, and all
                // callbacks taking a w, are ignored for a banner.
                @Override
                public void onPresentScreen(p<?> slot, View view) {

                }

                @Override
                public void onDismissScreen(p<?> slot, View view) {

                }

                @Override
                public void onLeaveApplication(p<?> slot, View view) {

                }

                @Override
                public void onClick(p<?> slot, View view) {
                    LSMopubBannerAdapter.this.listener.onBannerClicked();
                }

                @Override
                public void onDestroyCustomEventBannerAdapter(p<?> slot, String methodName) {

                }

                @Override
                public void onReceiveInterstitialAd(w<?> slot, Object view) {

                }

                @Override
                public void onFailedToReceiveInterstitialAd(w<?> slot, Object view) {

                }

                @Override
                public void onPresentInterstitialScreen(w<?> slot, Object view) {

                }

                @Override
                public void onDismissInterstitialScreen(w<?> slot, Object view) {

                }

                @Override
                public void onLeaveApplicationInterstitial(w<?> slot, Object view) {

                }

                @Override
                public void onClickInterstitialAd(w<?> slot, Object view) {

                }

                @Override
                public void onClose(p<?> slot, View view) {

                }

                @Override
                public void onDestroyCustomEventInterstitialAdapter(w<?> slot, String view) {

                }

                @Override
                public void onFailedToLoadSlotView(ai view) {

                }
            });
        }
    }

    @Override
    protected void onInvalidate() {
        Log.d("LSMopubBannerAdapter","LS CustomEventBanner: onInvalidate");

        try {

            if (slotView != null) {
                // Clearing the listener first detaches the forwarding callbacks from this view.
                // Any exception is only logged, so the removal from the parent below still runs.
                slotView.setListener(null);
                slotView.a();
            }
        } catch (Exception e) {
            Log.d("LSMopubBannerAdapter", "LS CustomeEventBanner: " + "Failed to clean custom banner with error,  " + e.toString());
        }

        Views.removeFromParent(slotView);
    }

    private boolean hasSlotId(Map<String, String> serverExtras) {
        // Checks the key only; a present but empty slotId still passes.
        return serverExtras.containsKey("slotId");
    }
}
