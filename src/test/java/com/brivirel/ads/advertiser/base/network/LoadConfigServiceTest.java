/*
 * Starts LoadConfigService under Robolectric with an intent carrying a config URL, against a JDK
 * HttpServer on loopback that answers with whatever the served field holds. A local receiver
 * counts the loaded broadcasts, and the stored config is read from default shared preferences
 * under the advertiser_ad_config key. Each test polls the main looper until a broadcast arrives,
 * the service stops itself, or a NetworkReceiver is registered, and only then asserts. The offline
 * case points the running service at the local server before sending a connectivity change.
 */
package com.brivirel.ads.advertiser.base.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The ad-config service against a stand-in ad-config server on loopback. */
@RunWith(RobolectricTestRunner.class)
public class LoadConfigServiceTest {

    private static final String CONFIG = "{\"bannerNetwork\":\"Mopub\",\"refreshSeconds\":30.0}";

    private HttpServer server;
    private String url;
    /**
     * The handler reads this on every request, so a test can replace the body before starting the
     * service, as the non-config test does.
     */
    private String served = CONFIG;
    private final AtomicInteger loaded = new AtomicInteger();
    private Context context;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port and backlog 0 takes the system default; the real
        // port is read back when url is built.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/ad_config.json", exchange -> {
            byte[] body = served.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // The length given here becomes a fixed Content-Length, so it must match the bytes
            // written next.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/ad_config.json";
        context = RuntimeEnvironment.getApplication();
        // Registered in setUp, before any service starts, so a broadcast sent during the first
        // fetch is still counted.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                loaded.incrementAndGet();
            }
        }, new IntentFilter("com.brivirel.ads.advertiser.base.AD_CONFIG_LOADED"));
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private ServiceController<LoadConfigService> start(String configUrl) {
        Intent intent = new Intent("com.brivirel.ads.advertiser.base.LOAD_AD_CONFIG").putExtra("AD_CONFIG_URL", configUrl);
        // create and startCommand run onCreate and onStartCommand with flags 0 and start id 1; the
        // tests still poll afterwards instead of assuming the fetch has finished.
        return Robolectric.buildService(LoadConfigService.class, intent).create().startCommand(0, 1);
    }

    /**
     * Up to 200 rounds of 25 ms, about 5 seconds, idling the main looper each round so posted work
     * and local broadcasts are delivered; it returns quietly on timeout, so every caller asserts
     * afterwards.
     */
    private void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private String stored() {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("advertiser_ad_config", null);
    }

    @Test
    public void fetchesStoresAndAnnouncesTheConfig() throws Exception {
        ServiceController<LoadConfigService> controller = start(url);
        waitFor(() -> loaded.get() > 0);
        assertEquals(1, loaded.get());
        assertEquals(CONFIG, stored());
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void aBodyThatIsNotConfigIsNotStoredAndTheServiceStops() throws Exception {
        served = "<html>busy</html>";
        ServiceController<LoadConfigService> controller = start(url);
        waitFor(() -> shadowOf(controller.get()).isStoppedBySelf());
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        assertNull(stored());
    }

    @Test
    public void offlineItRetriesWhenTheConnectionReturns() throws Exception {
        // The reserved .invalid domain never resolves, so the first fetch fails as it would
        // without a network.
        ServiceController<LoadConfigService> controller = start("http://ad-config.invalid/ad_config.json");
        waitFor(() -> !shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty()
                && hasNetworkReceiver());
        assertTrue(hasNetworkReceiver());
        assertEquals(0, loaded.get());

        // the connection returns: the host resolves again (here: the stand-in)
        Field field = LoadConfigService.class.getDeclaredField("adConfigUrl");
        // The private adConfigUrl field of the running service is pointed at the local server so
        // the retry succeeds; the name must match the service's field.
        field.setAccessible(true);
        field.set(controller.get(), url);
        // A global connectivity broadcast, not a local one, because the NetworkReceiver is looked
        // up among the application's registered receivers.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> loaded.get() > 0);
        assertEquals(1, loaded.get());
        assertEquals(CONFIG, stored());
    }

    private boolean hasNetworkReceiver() {
        return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .anyMatch(w -> w.broadcastReceiver instanceof NetworkReceiver);
    }
}
