/*
 * Requests one native ad per house ad entry and hands each loaded ad to a registered observer. A
 * single lazily created instance builds the renderer and request parameters once. All requests
 * share one NativeAdListener, which is both the MoPub network listener and the AdObservable
 * returned to the caller. When an ad loads, the listener finds the entry whose adNetworkKey equals
 * the ad's unit id and wraps both in a NativeAdItem. Ads that load while no observer is registered
 * are dropped, so the caller registers right after loadAds.
 */
package com.brivirel.nativeads;

import android.app.Activity;

import com.brivirel.helpmore.AppResources;
import com.brivirel.helpers.FileLogger;
import com.brivirel.helpers.HouseAdItem;
import com.mopub.nativeads.MoPubNative;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.NativeAd;
import com.mopub.nativeads.NativeErrorCode;
import com.mopub.nativeads.RequestParameters;
import com.mopub.nativeads.ViewBinder;

import java.util.EnumSet;
import java.util.List;

public class NativeAdLoader {

    /**
     * Declared volatile for the double-checked locking in getInstance.
     */
    private static volatile NativeAdLoader instance;
    private NativeAdListener listener;
    private List<HouseAdItem> configs;
    /**
     * Static but assigned in the constructor; since only one instance is built, it is set once.
     */
    private static MoPubStaticNativeAdRenderer adRenderer;
    private static RequestParameters requestParameters;

    private NativeAdLoader() {
        listener = new NativeAdListener();
        // The ViewBinder maps the ad's image, text and button to layout views, and the renderer
        // uses it for every ad.
        final ViewBinder viewBinder = new ViewBinder.Builder(AppResources.Layouts.item_app_ad_recommended)
                .mainImageId(AppResources.Ids.iv_ad_banner)
                .textId(AppResources.Ids.tv_description)
                .callToActionId(AppResources.Ids.btn_install)
                .build();
        adRenderer = new MoPubStaticNativeAdRenderer(viewBinder);

        EnumSet<RequestParameters.NativeAdAsset> desiredAssets = EnumSet.of(
                RequestParameters.NativeAdAsset.TITLE,
                RequestParameters.NativeAdAsset.MAIN_IMAGE,
                RequestParameters.NativeAdAsset.TEXT,
                RequestParameters.NativeAdAsset.CALL_TO_ACTION_TEXT,
                RequestParameters.NativeAdAsset.ICON_IMAGE);
        requestParameters = new RequestParameters.Builder()
                .desiredAssets(desiredAssets)
                .build();
    }

    public static NativeAdLoader getInstance() {
        if (instance == null) {
            synchronized (NativeAdLoader.class) {
                if (instance == null) {
                    instance = new NativeAdLoader();
                }
            }
        }
        return instance;
    }

    /**
     * Replaces the stored configs, so a late ad from an earlier call is matched against the new
     * list. Each entry gets its own MoPubNative request. Every callback goes to the shared
     * listener, so every call returns the same object.
     */
    public AdObservable loadAds(final Activity activity, final List<HouseAdItem> configs) {
        this.configs = configs;
        for (HouseAdItem config : this.configs) {
                MoPubNative moPubNative = new MoPubNative(activity, config.adNetworkKey, listener);
                moPubNative.registerAdRenderer(adRenderer);
                moPubNative.makeRequest(requestParameters);
        }
        return listener;
    }

    class NativeAdListener implements AdObservable, MoPubNative.MoPubNativeNetworkListener {

        /**
         * Holds one observer at a time; registering a new one replaces the previous one.
         */
        AdObserver observer = null;

        @Override
        public void removeObserver() {
            FileLogger.logDebug("Observable.removeObserver");
            observer = null;
        }

        @Override
        public void registerObserver(AdObserver observer) {
            FileLogger.logDebug("Observable.registerObserver");
            this.observer = observer;
        }

        @Override
        public void onNativeFail(NativeErrorCode errorCode) {
            // Failures are only logged; the observer hears nothing.
            FileLogger.logDebug("onNativeFail"+ errorCode);
        }

        @Override
        public void onNativeLoad(NativeAd nativeAd) {
            FileLogger.logDebug("onNativeLoad");

            HouseAdItem config = null;
            for (HouseAdItem conf : configs) {
                // The first matching entry wins; if none matches, config stays null.
                if (conf.adNetworkKey.equals(nativeAd.getAdUnitId())) {
                    config = conf;
                    break;
                }
            }

            NativeAdItem nativeAdItem = new NativeAdItem(nativeAd, config);
            if (observer != null) {
                FileLogger.logDebug("observer.notifyAdLoaded");
                observer.onAdLoaded(nativeAdItem);
            }
        }
    }

}
