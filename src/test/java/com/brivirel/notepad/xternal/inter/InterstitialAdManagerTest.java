/*
 * Robolectric tests of the interstitial manager's display rules (days and sessions since first
 * launch, a per-session cap, multiplicity, per-event switches), of loading those rules from a
 * settings server, and of the Facebook module recovering from a failed load. setUp resets the
 * static session and singleton state, gives fresh preferences, and sets up a TrackedActivity.
 * newSession pauses and resumes that activity while moving the fake clock past the session gap.
 * The event helper requests a load, idles the main looper so the stub ad's callbacks run,
 * registers the event and returns the session's shown count from the preferences.
 */
package com.brivirel.notepad.xternal.inter;

import static com.brivirel.notepad.xternal.inter.InterstitialAdManager.EventToShowInterstitial.ShareImage;
import static com.brivirel.notepad.xternal.inter.InterstitialAdManager.EventToShowInterstitial.StartApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.brivirel.notepad.xternal.ExtensionModulesTest;
import com.brivirel.notepad.activity.ActivityNotePadGrid;
import com.brivirel.notepad.activity.ActivityPasscodeTest;
import com.brivirel.notepad.activity.ActivitySplash;
import com.brivirel.notepad.activity.analytics.TrackedActivity;
import com.brivirel.notepad.preferences.AppPreferences;
import com.brivirel.notepad.remoteconfig.InterConfig;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

/** Interstitials as the activities drive them: sessions, the display rules and the rules' server. */
@RunWith(RobolectricTestRunner.class)
public class InterstitialAdManagerTest {

    /**
     * Milliseconds in a day, used to move the first launch date back.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    /**
     * The rules as JSON, with %b filled by String.format for isOnShareEvent; every numeric rule is
     * 2.
     */
    private static final String RULES = "{\"daysAfterFirstLaunch\":2,\"sessionsAfterFirstLaunch\":2,"
            + "\"timesPerSession\":2,\"multiplicity\":2,\"isOnStartEvent\":true,\"isOnBackEvent\":true,"
            + "\"isOnShareEvent\":%b,\"version\":2,\"key\":\"T\"}";

    private ActivityController<TrackedActivity> controller;
    private AppPreferences prefs;
    private InterstitialAdManager manager;

    @Before
    public void setUp() throws Exception {
        // Static state in SessionUtil and InterstitialAdManager is reset by hand so each test
        // starts from the same values, and with instance cleared, single() below builds a new
        // manager.
        SessionUtil.pausedAt = -1;
        SessionUtil.locked = false;
        InterstitialAdManager.instance = null;
        ActivityPasscodeTest.freshPreferences();
        // setup() runs create, start and resume, so the activity is already resumed when
        // newSession pauses it.
        controller = Robolectric.buildActivity(TrackedActivity.class).setup();
        prefs = AppPreferences.getInstance();
        manager = InterstitialAdManager.single();
        // init ties the new manager to this test's activity; fetch calls it again later.
        manager.init(controller.get());
    }

    /**
     * Resuming one millisecond after SESSION_GAP_MS has passed makes the resume a new session
     * unless the session was locked while away.
     */
    private void newSession(boolean locked) {
        controller.pause();
        if (locked) SessionUtil.lockSession(); else SessionUtil.unlockSession();
        ShadowSystemClock.advanceBy(Duration.ofMillis(SessionUtil.SESSION_GAP_MS + 1));
        controller.resume();
    }

    private long event(InterstitialAdManager.EventToShowInterstitial event) {
        // The first idle runs the stub ad's posted load, so an ad is ready when the event arrives,
        // and the second idle runs the display and dismissal callbacks.
        manager.requestLoad();
        shadowOf(Looper.getMainLooper()).idle();
        manager.registerEvent(event);
        shadowOf(Looper.getMainLooper()).idle();
        // This is the running total for the session, not whether this event showed an ad.
        return prefs.getInterShownTimesInSession();
    }

    @Test
    public void theGridShowsTheStartInterstitialOnceTheRulesAllowAndCountsIt() {
        // No rules are saved in this test, and two new sessions plus a first launch moved two days
        // back are enough for the grid's start interstitial.
        newSession(false);
        newSession(false);
        prefs.setFirstLaunchDate(prefs.getFirstLaunchDate() - 2 * DAY);
        SessionUtil.isOnStartEventHappens = false;
        // The grid is reached through the splash, as in ExtensionModulesTest, and idling runs the
        // stub ad's load and show callbacks.
        Activity splash = Robolectric.buildActivity(ActivitySplash.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        Robolectric.buildActivity(ActivityNotePadGrid.class, shadowOf(splash).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, prefs.getInterShownTimesInSession());
        // Two callback parameters, printed in key order because the Adjust stub keeps them in a
        // TreeMap.
        assertEquals("3g2ag3 {action=shown, adType=interstitial}", ExtensionModulesTest.lastLogged("Adjust"));
    }

    @Test
    public void eachRuleHoldsTheInterstitialBackUntilMet() {
        // Sharing is off in these rules, and the fresh first launch date fails the two-day rule
        // until it is moved two days back.
        prefs.saveInterConfig(InterConfig.parse(String.format(RULES, false)));
        assertFalse(manager.isDaysAfterLaunchMatchConditions());
        prefs.setFirstLaunchDate(System.currentTimeMillis() - 2 * DAY);
        assertTrue(manager.isDaysAfterLaunchMatchConditions());

        newSession(true); // locked while away: the same session
        assertFalse(manager.isSessionsAfterLaunchMatchConditions());
        // Two unlocked returns are needed before the sessions rule passes.
        newSession(false);
        newSession(false);
        assertTrue(manager.isSessionsAfterLaunchMatchConditions());

        assertEquals(0, event(ShareImage)); // switched off
        // Trace with multiplicity 2 and timesPerSession 2: the 1st and 3rd StartApp events show an
        // ad (count 1, then 2), the 2nd and 4th are skipped, and the cap stops the 5th.
        assertEquals(1, event(StartApp));   // 1st event of the session
        assertEquals(1, event(StartApp));   // 2nd: multiplicity 2
        assertEquals(2, event(StartApp));   // 3rd
        assertEquals(2, event(StartApp));
        assertFalse(manager.isTimesPerCurrentSessionConditions());
        assertEquals(2, event(StartApp));   // 5th: two per session already

        newSession(false);
        // A new session lets the per-session rule pass again.
        assertTrue(manager.isTimesPerCurrentSessionConditions());
    }

    @Test
    public void aFailedFacebookLoadLeavesLaterShowRequestsWorking() {
        InterstitialModuleFacebook module = new InterstitialModuleFacebook();
        module.init(controller.get());
        module.onDestroy(); // the load that the show request starts fails
        // With the module destroyed, the stub's posted load reports onError (2001), and the idle
        // below delivers it.
        module.showInterstitialIfLoaded();
        shadowOf(Looper.getMainLooper()).idle();
        // A second init must give the module a new ad, because the stub's destroyed flag belongs
        // to the old ad and would fail this load too.
        module.init(controller.get());
        module.showInterstitialIfLoaded();
        // Only one task runs, so the display and dismissal that show() posts have not run yet when
        // the lock is checked.
        shadowOf(Looper.getMainLooper()).runOneTask(); // the load: the ad is shown, the session locked
        assertTrue(SessionUtil.locked);
    }

    @Test
    public void rulesComeFromTheSettingsServerAndAnErrorKeepsThem() throws Exception {
        AtomicInteger hits = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/inter_config.json", exchange -> {
            // The replace changes only the ":2" followed by "sessions", which belongs to
            // daysAfterFirstLaunch, so the server sends days 5 with sharing on.
            byte[] body = String.format(RULES, true).replace(":2,\"sessions", ":5,\"sessions").getBytes(StandardCharsets.UTF_8);
            // The first hit gets 200 and every later one 500, with the same body each time.
            exchange.sendResponseHeaders(hits.incrementAndGet() == 1 ? 200 : 500, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The manager takes the settings URL from this property, and fetch calls init again so a
        // new request is made.
        System.setProperty("notepad.settings.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/inter_config.json");
        try {
            // Polling stops once the saved rules show 5, a value only the server sends, so the
            // download and the save have both happened.
            fetch(() -> prefs.getInterConfig().getDaysAfterFirstLaunch() == 5);
            assertEquals(5, prefs.getInterConfig().getDaysAfterFirstLaunch());
            // A check that never passes makes fetch wait its full five seconds for the failing
            // request; two hits prove that request was made, and days still at 5 shows the 500
            // left the saved rules unchanged.
            fetch(() -> false); // the server now fails
            assertEquals(2, hits.get());
            assertEquals(5, prefs.getInterConfig().getDaysAfterFirstLaunch());
        } finally {
            server.stop(0);
            System.clearProperty("notepad.settings.url");
        }
    }

    private void fetch(java.util.function.BooleanSupplier done) throws InterruptedException {
        // configRequested is cleared so that init asks for the rules again.
        InterstitialAdManager.configRequested = false;
        manager.init(controller.get());
        // Polls every 25 ms, up to 200 times (five seconds in all), and idles the main looper each
        // time so work posted to it runs.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
