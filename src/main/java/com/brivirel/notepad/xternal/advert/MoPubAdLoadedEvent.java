/*
 * Immutable message carrying the id of the ad that finished loading, so subscribers can tell which
 * request it answers.
 */
package com.brivirel.notepad.xternal.advert;

/**
 * Posted on the EventBus when the ad for an id has loaded; the ad view is then taken with
 * {@link com.brivirel.notepad.xternal.AdViewCreator#getFilledAdView}.
 */
public class MoPubAdLoadedEvent {
    private final int adId;

    public MoPubAdLoadedEvent(int adId) {
        this.adId = adId;
    }

    public int getAdId() {
        return adId;
    }
}
