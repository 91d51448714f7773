/*
 * Names the three ad kinds; getName gives the lowercase string each one is tracked under, fixed
 * when the constant is built.
 */
package com.brivirel.ads.advertiser;

/**
 * The kind of ad an event is tracked for, under the name sent to tracking.
 */
public enum AdType {
    BANNER("banner"),
    INTERSTITIAL("interstitial"),
    NATIVE("native");

    private final String name;

    AdType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
