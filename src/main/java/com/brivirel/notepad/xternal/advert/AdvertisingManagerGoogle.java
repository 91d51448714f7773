/*
 * Shows a MoPub banner across the full width of a RelativeLayout in the grid activity and
 * registers the Amazon ad SDK when it is constructed. The first onResume loads the banner. Later
 * resumes reload it only if the banner listener reported that the last load failed, so a banner
 * that loaded is kept. onDestroy destroys the banner view.
 */
package com.brivirel.notepad.xternal.advert;

import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.amazon.device.ads.AdRegistration;
import com.brivirel.notepad.core.AppConfig;
import com.brivirel.notepad.core.AppSettings;
import com.brivirel.notepad.activity.ActivityNotePadGrid;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;

import java.lang.ref.WeakReference;

class AdvertisingManagerGoogle {

    private WeakReference<ActivityNotePadGrid> mActivityRef = null;

    /**
     * mIsAdLoadRequested marks the first load, and mIsAdLoadFailed, written by the banner
     * listener, decides whether later resumes reload.
     */
    private boolean mIsAdLoadRequested = false;
    private MoPubView mMoPubView;
    boolean	mIsAdLoadFailed = false;

    private AppSettings mCfg = AppSettings.getInstance();

    public AdvertisingManagerGoogle(ActivityNotePadGrid activity) {
        mActivityRef = new WeakReference<ActivityNotePadGrid>(activity);

        initAmazonAd();

        RelativeLayout root = (RelativeLayout) activity.findViewById(LinearLayout.LayoutParams.MATCH_PARENT);

        mMoPubView = new MoPubView(activity);
        mMoPubView.setAdUnitId(getMopubAdUnitID());
        root.addView(mMoPubView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

        mMoPubView.setBannerAdListener(mBannerAdListener);
    }

    /**
     * The first resume always loads; later resumes reload only after a failed load.
     */
    public void onResume() {
        if (mIsAdLoadRequested == false) {
            mIsAdLoadRequested = true;
            mMoPubView.loadAd();
        } else {
            if (mIsAdLoadFailed == true) {
                mMoPubView.loadAd();
            }
        }
    }

    public void onDestroy() {
        if (mMoPubView != null) {
            mMoPubView.destroy();
        }
    }

    private MoPubView.BannerAdListener mBannerAdListener = new MoPubView.BannerAdListener()
    {
        @Override
        public void onBannerLoaded(MoPubView banner)
        {
            mIsAdLoadFailed = false;
        }

        @Override
        public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode)
        {
            mIsAdLoadFailed = true;
        }

        @Override
        public void onBannerClicked(MoPubView banner)
        {
        }

        @Override
        public void onBannerExpanded(MoPubView banner)
        {
        }

        @Override
        public void onBannerCollapsed(MoPubView banner)
        {
        }
    };

    private String getMopubAdUnitID() {
        // Values of 728.0 and above choose the leaderboard unit; for example, 800 gives the
        // leaderboard and 600 gives the banner.
        if (mCfg.t() >= 728.0f) {
            return "YOUR_MOPUB_LEADERBOARD_AD_UNIT_ID";
        } else {
            return "YOUR_MOPUB_BANNER_AD_UNIT_ID";
        }
    }

    private void initAmazonAd() {
        // Logging and test mode are both switched by AppConfig.isDebug
        AdRegistration.enableLogging(AppConfig.isDebug);
        AdRegistration.enableTesting(AppConfig.isDebug);
        // Any exception from setting the key is swallowed, so construction continues and the
        // banner is still created.
        try {
            AdRegistration.setAppKey("YOUR_AMAZON_APP_KEY");
        } catch (Exception e) {

        }
    }

}
