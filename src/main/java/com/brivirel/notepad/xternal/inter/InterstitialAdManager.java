/*
 * Singleton that owns one interstitial module for free non-premium builds and decides for each
 * registered event whether to ask it to show. init creates the module once and, at most once per
 * process, fetches rules, which the success handler saves in AppPreferences. registerEvent reads
 * the saved rules, counts the event and shows the ad only when every condition passes. onDestroy
 * releases the module, and events are ignored until init runs again.
 */
package com.brivirel.notepad.xternal.inter;

import android.app.Activity;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.brivirel.notepad.core.AppConfig;
import com.brivirel.notepad.core.Logger;
import com.brivirel.notepad.preferences.AppPreferences;
import com.brivirel.notepad.remoteconfig.InterConfig;
import com.brivirel.notepad.remoteconfig.InterConfigLoader;

/**
 * Shows an interstitial on the registered events when the rules of {@link InterConfig} allow it:
 * enough days and sessions since the first launch, fewer shows than allowed in this session, the
 * event switched on and every multiplicity-th such event of the session. The rules are fetched
 * once per process from the settings server named by the system property
 * {@link InterConfigLoader#URL_SETTING}; any error keeps the stored ones or the defaults.
 */
public class InterstitialAdManager {

    public static final String TAG = "#Interstitial";
    /**
     * Milliseconds in one day, held as a long so multiplying it by a day count does not overflow
     * int arithmetic.
     */
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    public enum EventToShowInterstitial {
        StartApp,
        ShareImage
    }

    static InterstitialAdManager instance;
    /**
     * Static, so the fetch happens once per process across instances and repeated init calls. It
     * is set before the request is sent, so a failed fetch is not retried.
     */
    static boolean configRequested;

    private ExtensionInterstitialModule module;

    public static synchronized InterstitialAdManager single() {
        if (instance == null) {
            instance = new InterstitialAdManager();
        }
        return instance;
    }

    public void init(Activity activity) {
        if (!AppConfig.isFreeVariant || AppConfig.isPremium) {
            return;
        }
        // The settings server is asked only when the setting names one (tries and tests: a stand-in).
        if (!configRequested && System.getProperty(InterConfigLoader.URL_SETTING) != null) {
            configRequested = true;
            new InterConfigLoader(Volley.newRequestQueue(activity.getApplicationContext())).fetchConfig(this,
                    new Response.Listener<InterConfig>() {
                        @Override
                        public void onResponse(InterConfig config) {
                            // The saved rules are what registerEvent and the condition checks read
                            // from then on.
                            AppPreferences.getInstance().saveInterConfig(config);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Logger.log(TAG, "inter config not loaded: " + error);
                        }
                    });
        }
        // Kept across init calls, so repeated activity starts reuse the same module until
        // onDestroy.
        if (module == null) {
            module = new InterstitialModuleAdMob();
            module.init(activity);
        }
    }

    public void requestLoad() {
        if (module != null) {
            module.load();
        }
    }

    public void registerEvent(EventToShowInterstitial event) {
        AppPreferences prefs = AppPreferences.getInstance();
        InterConfig config = prefs.getInterConfig();
        // Each event type has its own on/off switch in the rules.
        boolean enabled = event == EventToShowInterstitial.StartApp ? config.isOnStartEvent() : config.isOnShareEvent();
        if (module == null || !enabled) {
            return;
        }
        // The counter is read before it is incremented, so the first counted event sees 0 and
        // passes the multiplicity test. With multiplicity 3, the events counted as 0, 3 and 6
        // qualify.
        long happened = prefs.getInterEventsTimesInSession();
        prefs.incrementInterEventsTimes();
        // Math.max turns a multiplicity of 0 or less into 1, which avoids a division by zero;
        // every event then qualifies.
        if (happened >= 0 && happened % Math.max(1, config.getMultiplicity()) == 0
                && isDaysAfterLaunchMatchConditions() && isSessionsAfterLaunchMatchConditions()
                && isTimesPerCurrentSessionConditions()) {
            module.showInterstitialIfLoaded();
        }
    }

    public boolean isDaysAfterLaunchMatchConditions() {
        AppPreferences prefs = AppPreferences.getInstance();
        long first = prefs.getFirstLaunchDate();
        // A negative first-launch date fails the check. Example: with daysAfterFirstLaunch 2, a
        // first launch 47 hours ago fails and one 49 hours ago passes.
        return first >= 0 && System.currentTimeMillis() - first >= prefs.getInterConfig().getDaysAfterFirstLaunch() * DAY_MS;
    }

    public boolean isSessionsAfterLaunchMatchConditions() {
        AppPreferences prefs = AppPreferences.getInstance();
        // Passes once the stored session count reaches the configured minimum.
        return prefs.getSessionsAfterLaunch() >= prefs.getInterConfig().getSessionsAfterFirstLaunch();
    }

    public boolean isTimesPerCurrentSessionConditions() {
        AppPreferences prefs = AppPreferences.getInstance();
        // The comparison is strict: with timesPerSession 2, further shows are refused once two are
        // counted, and 0 refuses every show.
        return prefs.getInterShownTimesInSession() < prefs.getInterConfig().getTimesPerSession();
    }

    public void onDestroy() {
        if (module != null) {
            // Nulling the module makes requestLoad and registerEvent do nothing until init creates
            // a new one.
            module.onDestroy();
            module = null;
        }
    }
}
