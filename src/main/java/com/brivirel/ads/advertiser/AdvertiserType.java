/*
 * Lists ad networks, each with a name used as a tracking label and optional banner and
 * interstitial adapter class names. The two static lookups map an adapter name back to its
 * network, ignoring case, and fall back to the first constant.
 */
package com.brivirel.ads.advertiser;

public enum AdvertiserType {
    MOPUB("Mopub", "", ""),
    INMOBI("inmobi",
            "InMobiBanner",
            "InMobiInterstitial"),
    MILLENIAL("millenial",
            "MillennialBanner",
            "MillennialInterstitial"),
    ADMOB("admob",
            "GooglePlayServicesBanner",
            "GooglePlayServicesInterstitial"),
    CHARTBOOST("chartboost", "", ""),
    VUNGLE("vungle", "", ""),
    REVMOB("revmob", "", ""),
    LIFESTREET("Lifestreet",
            "LSMopubBannerAdapter",
            "LSMopubInterstitialAdapter"),
    FACEBOOK("Facebook",
            "FacebookBanner",
            "FacebookInterstitial"),
    A9("a9",
            "AmazonAd",
            "AmazonAdInterstitial"),
    SESSIONM("sessionm", "", ""),
    PUBNATIVE("pubnative", "", ""),
    FLURRY("flurry", "", ""),
    RUBICON("rubicon",
            "RFMMopubBannerAdapter",
            "RFMMopubInterstitialAdapter");

    private String name;
    private String bannerAdapter;
    private String interstitialAdapter;

    AdvertiserType(String name, String bannerAdapter, String interstitialAdapter) {
        this.name = name;
        this.bannerAdapter = bannerAdapter;
        this.interstitialAdapter = interstitialAdapter;
    }

    /**
     * Scans constants in declaration order and returns the first whose banner adapter equals the
     * argument, ignoring case. A null or unmatched argument leaves the first constant, since
     * equalsIgnoreCase(null) is false. Several constants share an empty adapter name, so an empty
     * argument matches the first of them, which is the first constant.
     */
    public static AdvertiserType fromBannerAdapter(String adapter) {
        AdvertiserType result = MOPUB;
        for (AdvertiserType type : AdvertiserType.values()) {
            if (type.getBannerAdapter().equalsIgnoreCase(adapter)) {
                result = type;
                break;
            }
        }
        return result;
    }

    /**
     * Same scan over interstitial adapter names, with the same default and the same first-match
     * rule for shared names.
     */
    public static AdvertiserType fromInterstitialAdapter(String adapter){
        AdvertiserType result = MOPUB;
        for (AdvertiserType type : AdvertiserType.values()) {
            if (type.getInterstitialAdapter().equalsIgnoreCase(adapter)) {
                result = type;
                break;
            }
        }
        return result;
    }

    public String getName() {
        return name;
    }

    public String getBannerAdapter() {
        return bannerAdapter;
    }

    public String getInterstitialAdapter() {
        return interstitialAdapter;
    }
}
