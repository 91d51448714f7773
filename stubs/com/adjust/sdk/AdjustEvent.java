// Stand-in for the Adjust attribution SDK (com.adjust.sdk): only the members the app calls.
package com.adjust.sdk;

import java.util.Map;
import java.util.TreeMap;

public class AdjustEvent {
    private final String eventToken;
    private final Map<String, String> callbackParameters = new TreeMap<>();
    private String revenue = "";

    public AdjustEvent(String eventToken) {
        this.eventToken = eventToken;
    }

    public void addCallbackParameter(String key, String value) {
        callbackParameters.put(key, value);
    }

    /**
     * Kept only as text for toString; the SDK stores amount and currency.
     */
    public void setRevenue(double revenue, String currency) {
        this.revenue = " revenue=" + revenue + " " + currency;
    }

    @Override
    public String toString() {
        return eventToken + " " + callbackParameters + revenue;
    }
}
