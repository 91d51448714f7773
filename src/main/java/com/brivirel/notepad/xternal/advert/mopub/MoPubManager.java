/*
 * Singleton that, in free non-premium builds, starts one MoPub banner load per call. On success it
 * stores the banner under its id and announces it with an event; on failure it logs the error and
 * destroys the banner. Screens later take a stored banner, which is detached from any previous
 * parent and added to theirs. Nothing removes a stored banner, so later calls hand out the same
 * view again.
 */
package com.brivirel.notepad.xternal.advert.mopub;

import android.app.Activity;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.brivirel.notepad.core.AppConfig;
import com.brivirel.notepad.core.Logger;
import com.brivirel.notepad.xternal.advert.MoPubAdLoadedEvent;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;

import de.greenrobot.event.EventBus;

/**
 * Loads MoPub ads by id and keeps each loaded ad view until a screen takes it; a load posts
 * {@link MoPubAdLoadedEvent} on the EventBus.
 */
public class MoPubManager {

    public static final String TAG = "MoPubManager";

    private static MoPubManager instance;

    /**
     * Keyed by ad id; a newer successful load for the same id replaces the older banner.
     */
    private final SparseArray<View> loadedAds = new SparseArray<>();

    /**
     * Synchronized so that concurrent first calls create a single instance.
     */
    public static synchronized MoPubManager getInstance() {
        if (instance == null) {
            instance = new MoPubManager();
        }
        return instance;
    }

    /** Free non-premium builds only. */
    public void loadAd(Activity activity, final int adId) {
        if (!AppConfig.isFreeVariant || AppConfig.isPremium) {
            return;
        }
        // Every call creates a fresh view and load, even when a banner for the id is already
        // stored.
        MoPubView adView = new MoPubView(activity);
        adView.setAdUnitId("YOUR_MOPUB_NATIVE_AD_UNIT_ID");
        adView.setBannerAdListener(new MoPubView.BannerAdListener() {
            @Override
            public void onBannerLoaded(MoPubView banner) {
                // Stored before the post, so a subscriber reacting to the event finds the banner.
                loadedAds.put(adId, banner);
                EventBus.getDefault().post(new MoPubAdLoadedEvent(adId));
            }

            @Override
            public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
                Logger.log(TAG, "ad " + adId + " failed: " + errorCode);
                banner.destroy();
            }
        });
        adView.loadAd();
    }

    /**
     * The loaded ad for the id, moved into the given parent (if any), or null if none has loaded.
     */
    public View getFilledAdView(Activity activity, ViewGroup parentContainer, int adId) {
        View ad = loadedAds.get(adId);
        if (ad != null) {
            // A view can have only one parent, so it is taken out of its old one before being
            // added.
            if (ad.getParent() instanceof ViewGroup) {
                ((ViewGroup) ad.getParent()).removeView(ad);
            }
            // With a null container the banner is still detached and returned.
            if (parentContainer != null) {
                parentContainer.addView(ad);
            }
        }
        return ad;
    }
}
