/*
 * Listens for system connectivity-change broadcasts and calls one listener when ConnectionChecker
 * reports the device connected. register sets the listener and subscribes; unregister reverses
 * both.
 */
package com.brivirel.ads.advertiser.base.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.util.Log;

public class NetworkReceiver extends BroadcastReceiver {
    private ConnectivityListener listener;

    public void unregister(Context context) {
        context.unregisterReceiver(this);
        // With the listener cleared, a broadcast that is still delivered after unregistering
        // notifies no one.
        listener = null;
    }

    public void register(Context context, ConnectivityListener listener) {
        this.listener = listener;
        IntentFilter categoryFilter = new IntentFilter(
                ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(this, categoryFilter);
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        if (Log.isLoggable("Advertiser", Log.INFO))
            Log.i("Advertiser", "Received notification about network status");

        // The broadcast also fires on disconnects, so the connected state is checked before
        // notifying.
        if (ConnectionChecker.isConnected(context) && listener != null) {
            listener.onConnected();
        }
    }

    public interface ConnectivityListener {
        void onConnected();
    }
}
