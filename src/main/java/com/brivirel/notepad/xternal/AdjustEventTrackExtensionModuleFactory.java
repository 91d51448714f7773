/*
 * Sends analytics events to the Adjust SDK through a module that the factory creates and that
 * reports itself under the ADJUST id. A null event sends a fixed-token event with no parameters.
 * ADJUST_REVENUE and ADJUST_AD_ACTION each map to their own token and copy the event's parameters
 * as callback parameters, and the revenue event also gets an amount from setCorrectedPrice. Other
 * event types are ignored.
 */
package com.brivirel.notepad.xternal;

import android.content.Context;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.brivirel.notepad.billing.PriceInfo;
import com.brivirel.notepad.utils.Event;
import com.brivirel.notepad.utils.net.HttpClient;
import com.brivirel.notepad.xternal.eventtrack.EventTrackExtensionManager;
import com.brivirel.notepad.xternal.eventtrack.EventTrackExtensionModule;
import com.brivirel.notepad.xternal.eventtrack.EventTrackExtensionModuleFactory;
import com.squareup.okhttp.HttpUrl;

import java.util.Map;

public class AdjustEventTrackExtensionModuleFactory implements EventTrackExtensionModuleFactory {

    /**
     * Currency codes used for Adjust revenue; USD is also the target currency of the exchange
     * lookup.
     */
    static final String USD = "USD";
    static final String EUR = "EUR";

    @Override
    public EventTrackExtensionModule factory() {
        Log.d("##Adjust...Factory", "EventTrackExtensionModule.factory()");
        return new AdjustEventTrackExtensionModule();
    }

    public static class AdjustEventTrackExtensionModule implements EventTrackExtensionModule {

        @Override
        public EventTrackExtensionManager.ModuleId getModuleId() {
            return EventTrackExtensionManager.ModuleId.ADJUST;
        }

        @Override
        public void trackEvent(Context context, Event event, PriceInfo priceInfo) {
            if (event == null) {
                AdjustEvent adjustInstallEvent = new AdjustEvent("wrxi15");
                Adjust.trackEvent(adjustInstallEvent);
                return;
            }
            Map<String, String> params = event.getParams();
            switch (event.getType()) {
                case ADJUST_REVENUE:
                    AdjustEvent adjustEventFree = new AdjustEvent("g4x94u");
                    addParams(adjustEventFree, params);
                    // Revenue is set before Adjust.trackEvent so that the tracked event carries
                    // it.
                    setCorrectedPrice(adjustEventFree, priceInfo);
                    Adjust.trackEvent(adjustEventFree);
                    break;
                case ADJUST_AD_ACTION:
                    AdjustEvent adjustEventAction = new AdjustEvent("3g2ag3");
                    addParams(adjustEventAction, params);
                    Adjust.trackEvent(adjustEventAction);
                    break;
            }
        }

        private void addParams(AdjustEvent adjustEvent, Map<String, String> params) {
            // Each map entry becomes one callback parameter, and a null map throws
            // NullPointerException here.
            for (Map.Entry<String, String> entry : params.entrySet()) {
                adjustEvent.addCallbackParameter(entry.getKey(), entry.getValue());
            }
        }

        // Converts the price to USD through the exchange service, falling back to a fixed EUR revenue
        private void setCorrectedPrice(AdjustEvent adjustEvent, PriceInfo priceInfo) {
            if(priceInfo == null) {
                adjustEvent.setRevenue(0.85, EUR);
            } else {
                try {
                    // The base URL comes from the notepad.currency.url system property or the
                    // default, with currency, USD and amount appended as path segments; for
                    // example, currency GBP and amount 2.99 give .../GBP/USD/2.99.
                    HttpUrl httpUrl = HttpUrl.parse(System.getProperty("notepad.currency.url", "http://currency-service.example/exchange/"))
                            .newBuilder()
                            .addPathSegment(priceInfo.getCurrency())
                            .addPathSegment(USD)
                            .addPathSegment(String.valueOf(priceInfo.getAmount()))
                            .build();
                    // The response body must be a plain number, and the request completes on the
                    // calling thread before the revenue is set.
                    double value = Double.parseDouble(HttpClient.getInstance().get(httpUrl, true));
                    adjustEvent.setRevenue(value, USD);
                } catch (Exception e) {
                    adjustEvent.setRevenue(0.85, EUR);
                }
            }
        }
    }
}
