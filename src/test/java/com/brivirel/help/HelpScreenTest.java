/*
 * Exercises the help screen ActivityHelpMore and its loader. It covers the bundled page chosen by
 * the device locale with English as the fallback, a page from a HelpServer on loopback whose ETag
 * decides between a fresh load and the WebView cache, at most one server check per 15 minutes,
 * link handling in the WebView client, and the JavaScript bridge. State shared across steps lives
 * in AppConfig's settings, in PrefsStore's ETag and in the help library's shared-preferences
 * timestamp. tearDown restores the default locale and stops any server a test started.
 */
package com.brivirel.help;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brivirel.helpers.HelpContentLoader;
import com.brivirel.helpers.JsBridge;
import com.brivirel.helpers.LocaleUtils;
import com.brivirel.helpers.ResultCallback;
import com.brivirel.helpmore.AppConfig;
import com.brivirel.helpmore.AppSettings;
import com.brivirel.notepad.activity.ActivityHelpMore;
import com.brivirel.notepad.activity.ActivityNotePadGrid;
import com.brivirel.notepad.free.R;
import com.brivirel.prefs.PrefsStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import helpserver.HelpServer;

@RunWith(RobolectricTestRunner.class)
public class HelpScreenTest {

    /**
     * Captured when the test instance is built, before a test changes the default, so tearDown can
     * put it back.
     */
    private final Locale locale = Locale.getDefault();
    private HelpServer server;
    private ActivityController<ActivityHelpMore> screen;

    @After
    public void tearDown() {
        Locale.setDefault(locale);
        if (server != null) {
            server.stop();
        }
    }

    private WebView open() {
        screen = Robolectric.buildActivity(ActivityHelpMore.class).setup();
        return screen.get().findViewById(R.id.web_view);
    }

    /**
     * Reads help/<name> from the app's assets with the loader's own stream reader, giving the
     * exact text the screen is expected to load.
     */
    private static String asset(String name) throws IOException {
        return HelpContentLoader.readStream(RuntimeEnvironment.getApplication().getAssets().open("help/" + name));
    }

    /**
     * Up to 500 rounds of 10 ms with the main looper idled each round, then asserts the condition,
     * so a timeout fails the test right here.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static void fifteenMinutesPass() {
        // Backdates the English ETag timestamp by 15 minutes and 1 ms so the next check falls
        // outside the window: with now at 1 000 000 ms, the stored value is 99 999. commit()
        // writes synchronously, before the next check reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.brivirel.helpmorelib_preferences", Context.MODE_PRIVATE).edit()
                .putLong("pref_help_timestamp_etag_en", System.currentTimeMillis() - 15 * 60 * 1000 - 1).commit();
    }

    private static View infoButton(View view) {
        // Depth-first search for the ImageButton whose drawable was created from sl_btn_info; a
        // view that is not a ViewGroup skips the loop, and null means none was found.
        if (view instanceof ImageButton && shadowOf(((ImageButton) view).getDrawable()).getCreatedFromResId() == R.drawable.sl_btn_info) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = infoButton(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void infoButtonShowsBundledPageOfDeviceLanguage() throws IOException {
        ActivityNotePadGrid grid = Robolectric.buildActivity(ActivityNotePadGrid.class).setup().get();
        // Clicking the grid's info button only starts an intent; the help screen is then built
        // from that intent to check what it loads.
        infoButton(grid.getWindow().getDecorView()).performClick();
        Intent help = shadowOf(grid).getNextStartedActivity();
        assertEquals(ActivityHelpMore.class.getName(), help.getComponent().getClassName());
        screen = Robolectric.buildActivity(ActivityHelpMore.class, help).setup();
        WebView web = screen.get().findViewById(R.id.web_view);
        assertEquals("file:///android_asset/help/", shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
        assertEquals(asset("help_en.html"), shadowOf(web).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void localeGivesPageNameAndMissingPageFallsBackToEnglish() throws Exception {
        // Taiwan maps to a region-qualified name and Germany to the language alone; the English
        // page shown next depends on no German page being bundled.
        Locale.setDefault(Locale.TAIWAN);
        assertEquals("help_zh_tw.html", LocaleUtils.helpPageFileName(LocaleUtils.getLocale()));
        Locale.setDefault(Locale.GERMANY);
        assertEquals("help_de.html", LocaleUtils.helpPageFileName(LocaleUtils.getLocale()));
        assertEquals(asset("help_en.html"), shadowOf(open()).getLastLoadDataWithBaseURL().data);
        // a folder without the English page either: nothing is shown, and the screen opens
        Field settings = AppConfig.class.getDeclaredField("settings");
        // Reflection swaps the static AppConfig settings for one whose asset folder is nohelp, so
        // no page exists at all; open() must still succeed and load nothing.
        settings.setAccessible(true);
        settings.set(null, new AppSettings(RuntimeEnvironment.getApplication()) {
            @Override
            public String getAssetFolder() {
                return "nohelp";
            }
        });
        assertNull(shadowOf(open()).getLastLoadDataWithBaseURL());
    }

    @Test
    public void serverPageIsShownByItsETag() throws Exception {
        server = new HelpServer();
        server.put("help_en.html", "<p>web 1</p>");
        // The configured URL is a prefix: the loader adds the locale and .html, giving the page
        // asserted below.
        AppConfig.getSettings().setHelpPageUrl(server.url() + "help_");
        final WebView web = open();
        // await polls the cache mode because the server's answer arrives asynchronously and the
        // setting changes only once it does.
        String page = server.url() + "help_en.html";
        // 200: the server's page, uncached, and its ETag kept
        await(() -> web.getSettings().getCacheMode() == WebSettings.LOAD_NO_CACHE);
        assertEquals(page, shadowOf(web).getLastLoadedUrl());
        assertEquals(HelpServer.etag("<p>web 1</p>"), PrefsStore.getInstance().getEtag("en"));
        // 304 to the kept ETag: the cached copy
        fifteenMinutesPass();
        // pause().resume() runs the check again; the backdating above lets it reach the server
        // instead of staying inside the 15-minute window.
        screen.pause().resume();
        await(() -> web.getSettings().getCacheMode() == WebSettings.LOAD_CACHE_ONLY);
        assertEquals(page, shadowOf(web).getLastLoadedUrl());
        // a changed page: 200 again with the new ETag
        server.put("help_en.html", "<p>web 2</p>");
        screen.pause().resume();
        await(() -> web.getSettings().getCacheMode() == WebSettings.LOAD_NO_CACHE);
        assertEquals(HelpServer.etag("<p>web 2</p>"), PrefsStore.getInstance().getEtag("en"));
    }

    @Test
    public void serverIsAskedOncePer15MinutesAndErrorsGiveBundledPage() throws Exception {
        // Records the outcomes in order: success as web, failure as bundled with its locale, and
        // cancel as cache.
        final List<String> calls = new ArrayList<>();
        ResultCallback callback = new ResultCallback() {
            public void onSuccess() { calls.add("web"); }
            public void onFailure(String locale) { calls.add("bundled " + locale); }
            public void onCancel() { calls.add("cache"); }
        };
        // A 404 from the empty server ends in onFailure with a null locale, the first expected
        // entry.
        server = new HelpServer(); // holds no page: 404
        AppConfig.getSettings().setHelpPageUrl(server.url() + "help_");
        HelpContentLoader.checkForUpdates(callback);
        await(() -> calls.size() == 1);
        // Saving an ETag restarts the 15-minute window, so the next check answers cache without
        // contacting the stopped server; after backdating, the check goes out, gets no answer and
        // fails again.
        PrefsStore.getInstance().saveEtag("\"1\"", "en"); // a 200 just now
        server.stop(); // no answer any more
        HelpContentLoader.checkForUpdates(callback);
        fifteenMinutesPass();
        HelpContentLoader.checkForUpdates(callback);
        // The checks complete asynchronously, so the test waits for three entries before comparing
        // their order.
        await(() -> calls.size() == 3);
        assertEquals("[bundled null, cache, bundled null]", calls.toString());
    }

    @Test
    public void pageLinksOpenMailAndMarket() throws Exception {
        WebView web = open();
        // A mail activity is registered for ACTION_SEND of message/rfc822, so the mail link has an
        // activity to resolve to.
        ComponentName mailApp = new ComponentName("mail.app", "mail.app.Compose");
        shadowOf(screen.get().getPackageManager()).addActivityIfNotPresent(mailApp);
        IntentFilter mail = new IntentFilter(Intent.ACTION_SEND);
        mail.addCategory(Intent.CATEGORY_DEFAULT);
        mail.addDataType("message/rfc822");
        shadowOf(screen.get().getPackageManager()).addIntentFilterForActivity(mailApp, mail);
        WebViewClient client = shadowOf(web).getWebViewClient();
        ShadowActivity shadow = shadowOf(screen.get());
        // Links are taken in page order from the bundled English page; the test relies on the mail
        // link coming first and the market link second.
        Matcher links = Pattern.compile("href=\"([^\"]+)\"").matcher(asset("help_en.html"));

        // true means the client handles the URL itself; for the mail link it starts a chooser
        // wrapping a send intent with the address, the subject and the device model in the text.
        assertTrue(links.find() && client.shouldOverrideUrlLoading(web, links.group(1)));
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{"support@notepad.example"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Notepad feedback", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(Build.MODEL));

        assertTrue(links.find() && client.shouldOverrideUrlLoading(web, links.group(1)));
        Intent market = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals(Uri.parse("market://details?id=com.brivirel.notepad.free"), market.getData());
        // https: the help host's pages stay in the WebView with its bridge, other sites go out
        AppConfig.getSettings().setHelpPageUrl("https://notepad.example/help_");
        // Once the help URL is on an https host, links on that host return false and load in the
        // WebView; other https hosts return true and open through ACTION_VIEW.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://notepad.example/"));
        assertTrue(client.shouldOverrideUrlLoading(web, "https://elsewhere.example/"));
        assertEquals(Uri.parse("https://elsewhere.example/"), shadow.getNextStartedActivity().getData());
    }

    @Test
    public void jsBridgeAnswersManufacturerOrientationAndSize() {
        WebView web = open();
        // The bridge is fetched by the name under which the screen exposes it to the page's
        // script.
        JsBridge bridge = (JsBridge) shadowOf(web).getJavascriptInterface("AndroidFunction");
        assertEquals(Build.MANUFACTURER, bridge.getManufacturer());
        // The default qualifiers give port and res2; switching to landscape at xxhdpi and
        // delivering the configuration change gives land and res3.
        assertEquals("port", bridge.getOrientation());
        assertEquals("res2", bridge.getSize());
        RuntimeEnvironment.setQualifiers("+land-xxhdpi");
        screen.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        assertEquals("land", bridge.getOrientation());
        assertEquals("res3", bridge.getSize());
    }
}
