/*
 * Sets up Adjust attribution tracking for the app. The factory always returns an AdjustCheckModule
 * because isEnabled is a constant true. When the application is created, the module configures and
 * starts the Adjust SDK, forwards the campaign from each attribution change to AppMessages, and
 * tracks one fixed-token event. Activity resume and pause are passed to Adjust, and the other
 * hooks do nothing.
 */
package com.brivirel.notepad.xternal;

import android.app.Activity;
import android.app.Application;
import android.content.res.Configuration;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.LogLevel;
import com.adjust.sdk.OnAttributionChangedListener;
import com.brivirel.appmessages.AppMessages;
import com.brivirel.notepad.core.AppConfig;

public class AdjustModuleFactory implements ExtensionModuleFactory {

    private static final boolean isEnabled = true;

    @Override
    public ExtensionModule factory() {
        if (isEnabled) {
            return new AdjustCheckModule();
        } else {
            // ExtensionManager skips a null module, so this branch would leave Adjust unloaded.
            return null;
        }
    }

    public static class AdjustCheckModule implements ExtensionModule {

        @Override
        public ExtensionManager.ModuleId getModuleId() {
            return ExtensionManager.ModuleId.ADJUST;
        }

        @Override
        public void onActivityCreate(Activity activity) {

        }

        @Override
        public void onApplicationCreate(final Application application) {
            // Debug builds report to the sandbox environment and log verbosely; other builds use
            // production and log only errors.
            String environment = AppConfig.isDebug ? AdjustConfig.ENVIRONMENT_SANDBOX : AdjustConfig.ENVIRONMENT_PRODUCTION;
            AdjustConfig config = new AdjustConfig(application.getApplicationContext(), "YOUR_ADJUST_APP_TOKEN", environment);
            config.setEventBufferingEnabled(true);
            config.setEventBufferingEnabled(false);
            config.setSendInBackground(true);
            config.setLogLevel(AppConfig.isDebug ? LogLevel.VERBOSE : LogLevel.ERROR);
            config.setOnAttributionChangedListener(new OnAttributionChangedListener() {
                @Override
                public void onAttributionChanged(AdjustAttribution attribution) {
                    Log.e("AdjustCheckModule", "attribution: " + attribution);
                    Log.e("AdjustCheckModule", "attribution.campaign: " + attribution.campaign);

                    // A null or empty campaign is reported as Organic.
                    String campaign = (attribution.campaign != null && attribution.campaign.length() > 0)
                            ? attribution.campaign : "Organic";

                    AppMessages.trackCampaign(application.getApplicationContext(), campaign);
                }
            });

            // The SDK is started before the startup event is tracked, so that event is sent each
            // time the application is created.
            Adjust.onCreate(config);
            Adjust.trackEvent(new AdjustEvent("ta5ra2"));
        }

        @Override
        public void onActivityResume(Activity activity) {
            // Resume and pause are passed to Adjust so it can track sessions.
            Adjust.onResume();
        }

        @Override
        public void onActivityPause(Activity activity) {
            Adjust.onPause();
        }

        @Override
        public void onActivityStart(Activity activity) {

        }

        @Override
        public void onActivityStop(Activity activity) {

        }

        @Override
        public void onActivityDestroy(Activity activity) {

        }

        @Override
        public void onConfigurationChanged(Activity activity, Configuration config) {

        }

        @Override
        public void doAction(String actionId, Object currentTarget) {

        }
    }
}
