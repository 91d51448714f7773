/*
 * A started service fetches the ad config from a URL passed in an intent, stores it, announces it
 * with a local broadcast and then stops. onStartCommand calls loadConfig, which hands a listener
 * to a new ConfigLoader. On success the listener saves and broadcasts. An unknown-host error
 * registers a connectivity receiver, and its onConnected unregisters the receiver and retries with
 * the remembered URL. Any other error stops the service, and onDestroy unregisters any receiver
 * that is still registered.
 */
package com.brivirel.ads.advertiser.base.network;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.brivirel.ads.advertiser.base.AdConfigStore;
import com.brivirel.ads.advertiser.base.model.AdConfig;

import java.io.IOException;
import java.net.UnknownHostException;

public class LoadConfigService extends Service implements NetworkReceiver.ConnectivityListener {

    /**
     * Remembered so the retry in onConnected can reuse the URL from the original intent.
     */
    private String adConfigUrl;
    /**
     * Non-null only while waiting for connectivity after an unknown-host failure; stopReceiver
     * clears it.
     */
    private NetworkReceiver receiver;

    private void loadConfig(Context context, String adConfigUrl) {
        this.adConfigUrl = adConfigUrl;
        ConfigLoader loader = new ConfigLoader();

        loader.requestConfig(context, adConfigUrl,
                new ConfigLoader.ConfigListener() {
                    @Override
                    public void onConfigLoaded(AdConfig config) {
                        // Saved before the broadcast, so anything reacting to it can already read
                        // the new config from the store.
                        AdConfigStore.getInstance(LoadConfigService.this).saveConfig(config, LoadConfigService.this);
                        LocalBroadcastManager.getInstance(LoadConfigService.this)
                                .sendBroadcast(new Intent("com.brivirel.ads.advertiser.base.AD_CONFIG_LOADED"));
                        stopSelf();
                    }

                    @Override
                    public void onConfigError(IOException error) {
                        // Only UnknownHostException schedules a retry; other errors stop the
                        // service.
                        if (error instanceof UnknownHostException) {
                            startReceiver();
                        } else {
                            stopSelf();
                        }
                    }
                });
    }

    private void startReceiver() {
        receiver = new NetworkReceiver();
        receiver.register(this, this);
    }

    private void stopReceiver() {
        if (receiver != null) {
            receiver.unregister(this);
            receiver = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (Log.isLoggable("Advertiser", Log.DEBUG))
            Log.d("Advertiser", "onCreate");

    }

    @Override
    public void onDestroy() {
        if (Log.isLoggable("Advertiser", Log.DEBUG))
            Log.d("Advertiser", "onDestroy");
        // Unregisters before super, so a service stopped while waiting for the network leaves no
        // receiver registered.
        stopReceiver();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Log.isLoggable("Advertiser", Log.DEBUG))
            Log.d("Advertiser", "onStartCommand");
        if (intent != null) {
            final String action = intent.getAction();
            switch (action) {
                case "com.brivirel.ads.advertiser.base.LOAD_AD_CONFIG":
                    String adConfigUrl = intent.getStringExtra("AD_CONFIG_URL");
                    loadConfig(this, adConfigUrl);
                    break;
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Callback for network connect
     */
    @Override
    public void onConnected() {
        if (Log.isLoggable("Advertiser", Log.INFO))
            Log.i("Advertiser", "onNetworkConnected. Load adConfig");
        // Unregisters first, so further connectivity broadcasts can't start a second load while
        // this one runs. A repeated unknown-host failure registers a fresh receiver.
        stopReceiver();
        loadConfig(this, adConfigUrl);
    }
}
