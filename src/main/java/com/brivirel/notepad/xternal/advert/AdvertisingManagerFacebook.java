/*
 * Loads a Facebook native ad for the notepad grid activity on every onResume. When the ad arrives,
 * it inflates an ad item, fills in the icon, title and body, sizes it, and passes the view to the
 * activity's ad callback. The activity and the callback are held only through weak references, so
 * this manager does not keep them alive. The nativeAd field holds the single current ad:
 * showNativeAd destroys the old one before each new request, and onDestroy releases it. An
 * event-tracking module is told about loads and clicks when it is available.
 */
package com.brivirel.notepad.xternal.advert;

import android.content.Context;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivirel.notepad.NotepadApplication;
import com.brivirel.notepad.core.Logger;
import com.brivirel.notepad.core.AppConfig;
import com.brivirel.notepad.core.AppSettings;
import com.brivirel.notepad.activity.ActivityNotePadGrid;
import com.brivirel.notepad.free.R;
import com.brivirel.notepad.xternal.AdAdapterCallback;
import com.brivirel.notepad.xternal.eventtrack.EventTrackExtensionManager;
import com.brivirel.notepad.xternal.eventtrack.EventTrackExtensionModule;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;

import java.lang.ref.WeakReference;

public class AdvertisingManagerFacebook {

    /**
     * Weak, so a finished activity can be collected; every use checks get() for null first.
     */
    private WeakReference<ActivityNotePadGrid> mActivityRef = null;
    private NativeAd nativeAd;

    private LayoutInflater mLayoutInflater;
    WeakReference<AdAdapterCallback> adAdapterCallback;

    /**
     * The callback is taken from the activity once, here. The inflater comes from the application
     * context and is set only when the activity reference is live.
     */
    public AdvertisingManagerFacebook(ActivityNotePadGrid activity) {
        adAdapterCallback = new WeakReference<AdAdapterCallback>(activity.d());
        mActivityRef = new WeakReference<ActivityNotePadGrid>(activity);
        if (mActivityRef != null && mActivityRef.get() != null) {
            mLayoutInflater = (LayoutInflater) NotepadApplication.getInstance()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
    }

    /**
     * Add the Facebook NativeAd to the view
     */

    public View addNativeAd(NativeAd tempNativeAd) {

        // A null ad returns null and leaves the current ad untouched. When called from onAdLoaded,
        // nativeAd already holds this same ad, so it is unregistered and then registered again
        // with the new view in initAd.
        if (tempNativeAd != null) {

            if (nativeAd != null) {
                nativeAd.unregisterView();
                nativeAd = null;
            }

            nativeAd = tempNativeAd;

            View v = mLayoutInflater.inflate(R.layout.item_ad_notepad_grid, null);
            initAd(nativeAd, v);

            // Customise ad value sizes
            Point displaySize = AppSettings.getInstance().q();
            // The ad container gets a fixed width and height in pixels from the Point's x and y,
            // while the outer view wraps its content and is centered in a RelativeLayout parent.
            LinearLayout.LayoutParams lytParams =
                    new LinearLayout.LayoutParams(displaySize.x, displaySize.y);
            v.findViewById(R.id.adContainer).setLayoutParams(lytParams);

            RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
            );
            containerParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            v.setLayoutParams(containerParams);

            return v;
        }

        return null;
    }

    /*
         * Used to render the NativeAd
         */
    public void initAd(NativeAd ad, View adView) {
        ImageView iconImageView = (ImageView) adView.findViewById(R.id.nativeAdIcon);
        TextView sponsorTextView = (TextView) adView.findViewById(R.id.nativeAdBody);
        TextView titleTextView = (TextView) adView.findViewById(R.id.ad_title);

        sponsorTextView.setText(ad.getAdBody());
        titleTextView.setText(ad.getAdTitle());
        NativeAd.downloadAndDisplayImage(ad.getAdIcon(), iconImageView);

        // Registering the whole inflated view makes a tap anywhere on it count as an ad click;
        // addNativeAd unregisters it before a replacement ad is shown.
        ad.registerViewForInteraction(adView);

    }

    public static final String TAG = "AdvertisingManagerFacebook";

    /**
     * Get the NativeAd from Facebook
     */
    private void showNativeAd() {
        // Does nothing once the activity has been collected. Each call destroys the previous ad
        // and starts a fresh request, so every resume asks for a new ad.
        if (mActivityRef != null && mActivityRef.get() != null) {
            if (nativeAd != null) {
                nativeAd.destroy();
            }
            nativeAd = new NativeAd(mActivityRef.get(), "YOUR_FACEBOOK_PLACEMENT_ID");
            nativeAd.setAdListener(new AdListener() {
                @Override
                public void onError(Ad ad, AdError adError) {
                    // Load failures are only logged; no retry happens until the next onResume.
                    Logger.d(TAG, adError.getErrorMessage());
                }

                @Override
                public void onAdLoaded(Ad ad) {
                    // Ignores the result when b_2.d is set or the ad is not native. Otherwise the
                    // built view goes to the callback, and a load event is tracked only when a
                    // tracking module exists.
                    if (b_2.d || !(ad instanceof NativeAd)) {
                        return;
                    }
                    // Add AdView
                    if (adAdapterCallback != null && adAdapterCallback.get() != null) {
                        adAdapterCallback.get().updateAdView(addNativeAd((NativeAd) ad));

                        // Event tracking
                        EventTrackExtensionModule eventTrackModule = EventTrackExtensionManager.getAdjustEventTrackModule();
                        if (eventTrackModule != null && ad != null) {
                            eventTrackModule.trackEvent(null, com.brivirel.notepad.g.c.d());
                        }
                    }
                }

                @Override
                public void onAdClicked(Ad ad) {
                    // Event tracking
                    EventTrackExtensionModule eventTrackModule = EventTrackExtensionManager.getAdjustEventTrackModule();
                    if (eventTrackModule != null) {
                        eventTrackModule.trackEvent(null, com.brivirel.notepad.g.c.c());
                    }
                }
            });
            nativeAd.loadAd();
        }
    }

    public void onResume() {
        showNativeAd();
    }

    /**
     * Calling this again does nothing, because the field is set to null after destroy.
     */
    public void onDestroy() {
        if (nativeAd != null) {
            nativeAd.destroy();
            nativeAd = null;
        }
    }
}
