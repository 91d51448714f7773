/*
 * Pairs a loaded native ad with the house ad entry whose key matched its ad unit id; getConfig
 * returns null when no entry matched.
 */
package com.brivirel.nativeads;

import com.brivirel.helpers.HouseAdItem;
import com.mopub.nativeads.NativeAd;

public class NativeAdItem {

    private NativeAd nativeAd;
    private HouseAdItem config;

    public NativeAdItem(final NativeAd nativeAd, final HouseAdItem config) {
        this.nativeAd = nativeAd;
        this.config = config;
    }

    public NativeAd getNativeAd() {
        return nativeAd;
    }

    public HouseAdItem getConfig() {
        return config;
    }
}
