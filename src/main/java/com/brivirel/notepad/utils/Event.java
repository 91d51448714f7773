/*
 * A tracked event: a Type plus string parameters. The static factories build the interstitial ad
 * events, each tagged with its ad type and the action that took place.
 */
package com.brivirel.notepad.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * A tracked event: its type picks the Adjust event, its params go along as callback parameters.
 */
public class Event {

    /**
     * Each constant names the kind of event to report.
     */
    public enum Type {
        ADJUST_REVENUE,
        ADJUST_AD_ACTION
    }

    private final Type type;
    private final Map<String, String> params;

    /**
     * The map is kept as given, so later changes by the caller show through getParams.
     */
    public Event(Type type, Map<String, String> params) {
        this.type = type;
        this.params = params;
    }

    /** The user left the app through an interstitial. */
    public static Event adLeftApplication() {
        return adAction("left_application");
    }

    /** An interstitial was shown. */
    public static Event interstitialShown() {
        return adAction("shown");
    }

    /**
     * For example, interstitialShown gives ADJUST_AD_ACTION with {adType=interstitial,
     * action=shown}.
     */
    private static Event adAction(String action) {
        Map<String, String> params = new HashMap<>();
        params.put("adType", "interstitial");
        params.put("action", action);
        return new Event(Type.ADJUST_AD_ACTION, params);
    }

    public Type getType() {
        return type;
    }

    public Map<String, String> getParams() {
        return params;
    }
}
