/*
 * Provides the FACEBOOK event-track module, whose trackEvent ignores the event and price and
 * activates Facebook app event logging instead. The app id is picked by whether the build is the
 * free variant.
 */
package com.brivirel.notepad.xternal;

import android.content.Context;

import com.debug.log.DebugLog;
import com.brivirel.notepad.core.AppConfig;
import com.brivirel.notepad.billing.PriceInfo;
import com.brivirel.notepad.utils.Event;
import com.brivirel.notepad.xternal.eventtrack.EventTrackExtensionManager;
import com.brivirel.notepad.xternal.eventtrack.EventTrackExtensionModule;
import com.brivirel.notepad.xternal.eventtrack.EventTrackExtensionModuleFactory;
import com.facebook.appevents.AppEventsLogger;

public class FacebookEventTrackExtensionModuleFactory implements EventTrackExtensionModuleFactory {

    @Override
    public EventTrackExtensionModule factory() {
        return new FacebookEventTrackExtensionModule();
    }

    public static class FacebookEventTrackExtensionModule implements EventTrackExtensionModule {

        @Override
        public EventTrackExtensionManager.ModuleId getModuleId() {
            return EventTrackExtensionManager.ModuleId.FACEBOOK;
        }

        @Override
        public void trackEvent(Context context, Event event, PriceInfo priceInfo) {
            // Without a context, activation cannot run, so the failure is only logged.
            if (context != null) {
                String appId = AppConfig.isFreeVariant ? "YOUR_FACEBOOK_APP_ID_FREE" : "YOUR_FACEBOOK_APP_ID_PAID";
                AppEventsLogger.activateApp(context, appId);
            } else {
                DebugLog.log("AppEventsLogger activateApp fail. context == null");
            }
        }
    }
}
