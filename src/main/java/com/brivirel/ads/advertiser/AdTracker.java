/*
 * Reports an ad event to the Adjust SDK, tagged with callback parameters for the ad network name
 * and the ad type; a null network falls back to the name of the first advertiser constant.
 */
package com.brivirel.ads.advertiser;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;

public class AdTracker {

    /**
     * Converts the enum to its name and delegates, so both entry points send the same event shape.
     */
    public static void trackAd(AdType adType, AdvertiserType network, String event) {
        if(network == null) network = AdvertiserType.MOPUB;
        AdTracker.trackAdEvent(adType, network.getName(), event);
    }
    public static void trackAdEvent(AdType adType, String network, String event) {
        if(network == null) network = AdvertiserType.MOPUB.getName();

        AdjustEvent adjustEvent = new AdjustEvent(event);
        adjustEvent.addCallbackParameter("adNetwork", network);
        adjustEvent.addCallbackParameter("adType", adType.getName());
        Adjust.trackEvent(adjustEvent);
    }
}
