/*
 * Lets a banner keep its previous custom event adapter while a replacement loads, so it holds at
 * most two adapters: index 0 for the newest and index 1 for the one it displaced. loadCustomEvent
 * shifts the adapters and creates a new one. adLoaded then calls b() on the displaced adapter and
 * promotes the recorded class name, which getAdNetwork maps to an advertiser type. destroy and
 * forceRefresh empty both slots.
 */
package com.mopub.mobileads;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;

import com.brivirel.ads.advertiser.AdvertiserType;
import com.mopub.common.logging.MoPubLog;
import com.mopub.mobileads.factories.CustomEventBannerAdapterFactory;

import java.util.Map;

public class CachedBannerView extends MoPubView
{

    /**
     * The cached entry is set when a load starts and copied to the actual entry only in adLoaded,
     * so getAdNetwork reports the previous network until the new ad arrives.
     */
    protected String[] mAdapterClassNames = new String[2];

    protected static final int ACTUAL_BANNER_ADAPTER = 0;
    protected static final int CACHED_BANNER_ADAPTER = 1;
    /**
     * Actual and cached custom event adapter instances.
     */
    private CustomEventBannerAdapter[] bannerAdapters = new CustomEventBannerAdapter[2];

    public CachedBannerView(Context context)
    {
        super(context);
    }

    public CachedBannerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override protected void adClicked() {
        // Logs only if the Advertiser tag is enabled at DEBUG, then defers to the parent.
        if (Log.isLoggable("Advertiser", Log.DEBUG)) {
            Log.d("Advertiser", "onBannerClicked");
        }
        super.adClicked();
    }

    @Override protected void adFailed(MoPubErrorCode errorCode) {
        if (Log.isLoggable("Advertiser", Log.DEBUG)) {
            Log.d("Advertiser", "adFailed " + errorCode);
        }
        super.adFailed(errorCode);
    }

    @Override
    protected void adLoaded() {
        // The displaced adapter is no longer needed once the new ad is in, and emptying the slot
        // lets the next load move the actual adapter there.
        if (bannerAdapters[CACHED_BANNER_ADAPTER]!=null) {
            bannerAdapters[CACHED_BANNER_ADAPTER].b();
            bannerAdapters[CACHED_BANNER_ADAPTER] = null;
        }
        mAdapterClassNames[ACTUAL_BANNER_ADAPTER] = mAdapterClassNames[CACHED_BANNER_ADAPTER];
        super.adLoaded();
    }

    @Override protected void nativeAdLoaded() {
        if (Log.isLoggable("Advertiser", Log.DEBUG)) {
            Log.d("Advertiser", "nativeAdLoaded");
        }
        super.nativeAdLoaded();
    }

    @Override
    public void destroy()
    {
        for (int i=0; i<bannerAdapters.length; i++) {
            if (bannerAdapters[i]!=null) {
                   bannerAdapters[i].b();
                bannerAdapters[i]= null;
            }
        }

        setBannerAdListener(null);
        super.destroy();
    }

    @Override
    public void forceRefresh()
    {
      super.forceRefresh();
        for (int i=0; i<bannerAdapters.length; i++) {
                       if (bannerAdapters[i]!=null) {
                               bannerAdapters[i].b();
                               bannerAdapters[i]= null;
                           }
            }
    }

    @Override
    protected void loadCustomEvent(String className, Map<String, String> serverExtras)
    {
        if (mAdViewController == null)
        {
            return;
        }

        if (TextUtils.isEmpty(className))
        {
            MoPubLog.d("Couldn't invoke custom event because the server did not specify one.");
            loadFailUrl(MoPubErrorCode.ADAPTER_NOT_FOUND);
            return;
        }

        MoPubLog.d("Loading custom event adapter.");
        // For com.mopub.mobileads.LSMopubBannerAdapter this keeps LSMopubBannerAdapter; a name
        // without a dot stays whole, since lastIndexOf gives -1 and the substring starts at 0.
        mAdapterClassNames[CACHED_BANNER_ADAPTER] = className.substring(className.lastIndexOf(".")+1);
        // An occupied cached slot means the previous load never reached adLoaded, so the
        // unfinished adapter in the actual slot gets b() and the older displaced one stays.
        if (bannerAdapters[CACHED_BANNER_ADAPTER]!=null) { //if cached not handled
            if (bannerAdapters[ACTUAL_BANNER_ADAPTER]!=null) {
                bannerAdapters[ACTUAL_BANNER_ADAPTER].b(); //destroy previous cached
            }
        } else { //move actual to cached. wait while cached loaded
            bannerAdapters[CACHED_BANNER_ADAPTER] = bannerAdapters[ACTUAL_BANNER_ADAPTER];
        }

        bannerAdapters[ACTUAL_BANNER_ADAPTER] =
                CustomEventBannerAdapterFactory.create(this,
                        className,
                        serverExtras,
                        mAdViewController.getBroadcastIdentifier(),
                        mAdViewController.getAdReport());
        bannerAdapters[ACTUAL_BANNER_ADAPTER].a();
    }

    public AdvertiserType getAdNetwork() {
        // Until the first adLoaded the actual name is still null.
        return AdvertiserType.fromBannerAdapter(mAdapterClassNames[ACTUAL_BANNER_ADAPTER]);
    }
}
