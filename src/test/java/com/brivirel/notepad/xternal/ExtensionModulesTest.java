/*
 * Robolectric tests that launch the app through its splash activity into the note grid, then check
 * what the extension managers hold, what the grid's banner slot shows and what the stub SDKs wrote
 * to the log. The grid helper builds the splash with a launcher intent and creates the grid from
 * the intent the splash started. The bannerSlot helper takes the slot from the grid adapter's
 * first row. lastLogged reads the stubs' log output and is also used by InterstitialAdManagerTest.
 * The two server tests always stop the loopback server and clear the system property in a finally
 * block, so later tests see neither.
 */
package com.brivirel.notepad.xternal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.brivirel.notepad.activity.ActivityNotePadGrid;
import com.brivirel.notepad.activity.ActivityPasscodeTest;
import com.brivirel.notepad.activity.ActivitySplash;
import com.brivirel.notepad.billing.PriceInfo;
import com.brivirel.notepad.free.R;
import com.brivirel.notepad.utils.Event;
import com.brivirel.notepad.xternal.eventtrack.EventTrackExtensionManager;
import com.brivirel.notepad.xternal.freevariant.FreeVariantExtensionManager;
import com.mopub.mobileads.MoPubView;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** The extension modules as the app starts them, and what the grid and the trackers get from them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h800dp")
public class ExtensionModulesTest {

    /** The grid as the launcher opens it, created only (its ad not loaded yet). */
    private static ActivityController<ActivityNotePadGrid> grid() {
        // The splash is fully set up (create through resume) so that it starts its next activity,
        // and the grid is then built from exactly the intent the splash sent.
        Activity splash = Robolectric.buildActivity(ActivitySplash.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // Only create() runs here: each caller decides whether to go on to start and resume, which
        // the ad test and the first-run test need.
        return Robolectric.buildActivity(ActivityNotePadGrid.class, shadowOf(splash).getNextStartedActivity()).create();
    }

    /** The row above the tiles: the header, then the banner slot. */
    private static ViewGroup bannerSlot(Activity grid) {
        GridView gridView = grid.findViewById(R.id.gridview);
        // The row comes from the adapter through getView with no convertView, not from the screen,
        // so the tests assert on what the adapter builds for position 0.
        ViewGroup top = (ViewGroup) gridView.getAdapter().getView(0, null, gridView);
        return (ViewGroup) top.getChildAt(1);
    }

    /** What the tracker stand-in last logged under the tag. */
    public static String lastLogged(String tag) {
        // ShadowLog collects android.util.Log calls by tag, and each stub logs under a fixed tag,
        // so the last item is the latest event or activation.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
        // Gives null when nothing was logged under the tag, so an assertEquals against it fails on
        // a null value instead of throwing.
        return logs.isEmpty() ? null : logs.get(logs.size() - 1).msg;
    }

    @Test
    public void appStartLoadsAdjustTheTrackersAndTheBannerAndSkipsAbsentFactories() throws Exception {
        // sActiveModules is private and static, so reflection reads it, and get(null) needs no
        // instance; this test starts no activity, so the list holds whatever was loaded before the
        // test body ran.
        Field field = ExtensionManager.class.getDeclaredField("sActiveModules");
        field.setAccessible(true);
        List<?> modules = (List<?>) field.get(null);
        // advert.MoPubModuleFActory is not in this build: only the Adjust module is loaded
        assertEquals(1, modules.size());
        assertTrue(modules.get(0) instanceof AdjustModuleFactory.AdjustCheckModule);
        // The Adjust stub prints an event as its token, its callback map and optional revenue
        // text, so "ta5ra2 {}" is one event with that token, no parameters and no revenue; it
        // appears only if Adjust.onCreate ran first, because the stub drops earlier events.
        assertEquals("ta5ra2 {}", lastLogged("Adjust"));
        assertTrue(EventTrackExtensionManager.getAdjustEventTrackModule()
                instanceof AdjustEventTrackExtensionModuleFactory.AdjustEventTrackExtensionModule);
        assertTrue(EventTrackExtensionManager.getFacebookEventTrackModule()
                instanceof FacebookEventTrackExtensionModuleFactory.FacebookEventTrackExtensionModule);
        assertTrue(FreeVariantExtensionManager.getBannerModule() instanceof FreeVariantModuleFactory.UpgradeBannerModule);
    }

    @Test
    public void theUpgradeBannerAndTheGridBannerOfferTheUpgrade() {
        ActivityNotePadGrid grid = grid().get();
        // The same checks run for two views, the upgrade button inside the slot's first child and
        // the grid's own R.id.banner, and both must lead to the same dialog and store link.
        for (View banner : new View[] { bannerSlot(grid).getChildAt(0).findViewById(R.id.btn_upgrade_to_banner),
                grid.findViewById(R.id.banner) }) {
            banner.performClick();
            // performClick is synchronous, so the dialog is already showing, and
            // getLatestAlertDialog returns the one this pass of the loop opened.
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(dialog.isShowing());
            assertEquals(grid.getString(R.string.upgrade_title), shadowOf(dialog).getTitle().toString());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The positive button's handler starts the store activity, and idling the main looper
            // runs anything it posted before the started intent is read.
            shadowOf(Looper.getMainLooper()).idle();
            // The store link names com.brivirel.notepad, not the free package of the R class
            // imported here.
            assertEquals("market://details?id=com.brivirel.notepad",
                    shadowOf(grid).getNextStartedActivity().getDataString());
        }
    }

    @Test
    public void theLoadedAdReplacesTheBannerInTheGrid() {
        ActivityController<ActivityNotePadGrid> controller = grid();
        // start, resume and visible attach the grid to a window, and the idle then delivers the
        // posted load callbacks, after which the slot's first child is a MoPubView in place of the
        // upgrade banner.
        controller.start().resume().visible();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(bannerSlot(controller.get()).getChildAt(0) instanceof MoPubView);

        View other = new View(controller.get());
        // A plain View is passed straight to updateAdView: whatever view it gets becomes the
        // slot's first child, so this checks the replacement, not the kind of view.
        controller.get().updateAdView(other);
        assertEquals(other, bannerSlot(controller.get()).getChildAt(0));
    }

    @Test
    public void theFirstRunReachesFacebookAndRevenueIsConvertedOrFallsBack() throws Exception {
        // Preferences are reset before the grid is started and resumed, so the grid sees the state
        // of a first run.
        ActivityPasscodeTest.freshPreferences();
        grid().start().resume();
        // The AppEventsLogger stub logs "activateApp " followed by the id it was given, so this
        // checks the id the free variant passes.
        assertEquals("activateApp YOUR_FACEBOOK_APP_ID_FREE", lastLogged("AppEventsLogger"));

        // Port 0 lets the system pick a free port, which is read back through getAddress for the
        // URL below.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The module must append source currency, target currency and amount to the base URL:
        // "/exchange/" plus "EUR/USD/4.99" for a PriceInfo of EUR 4.99.
        server.createContext("/exchange/EUR/USD/4.99", exchange -> {
            // The length 4 matches the four bytes of the body "5.43".
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write("5.43".getBytes());
            exchange.close();
        });
        server.start();
        // The base URL is set through this property before trackEvent runs, and the finally block
        // clears it for later tests.
        System.setProperty("notepad.currency.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/exchange/");
        try {
            Event revenue = new Event(Event.Type.ADJUST_REVENUE, new HashMap<>());
            // A null context and an empty parameter map are passed; the server's body becomes the
            // revenue, logged as 5.43 USD.
            EventTrackExtensionManager.getAdjustEventTrackModule().trackEvent(null, revenue, new PriceInfo("EUR", 4.99));
            assertEquals("g4x94u {} revenue=5.43 USD", lastLogged("Adjust"));
            server.stop(0); // the currency service can't be reached
            // With the server down, the same call still logs the event, now with revenue in EUR,
            // so a failed conversion falls back instead of dropping the event.
            EventTrackExtensionManager.getAdjustEventTrackModule().trackEvent(null, revenue, new PriceInfo("EUR", 4.99));
            assertEquals("g4x94u {} revenue=0.85 EUR", lastLogged("Adjust"));
        } finally {
            // Runs even when an assertion fails, so the port is released and the property cleared
            // for the tests that follow.
            server.stop(0);
            System.clearProperty("notepad.currency.url");
        }
    }
}
