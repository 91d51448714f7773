/*
 * Lazily made singleton whose getAdvertisingId always throws IOException; the context passed to
 * getInstance is not kept.
 */
package com.brivirel.appmessages.support;

import android.content.Context;

import java.io.IOException;

/**
 * Gives the device's advertising id. This build has no advertising-id service, so there is never an id.
 */
public final class AdvertisingIdProvider {

    private static AdvertisingIdProvider instance;

    private AdvertisingIdProvider() {
    }

    public static synchronized AdvertisingIdProvider getInstance(Context context) {

        if (instance == null) {
            instance = new AdvertisingIdProvider();
        }
        return instance;
    }

    public String getAdvertisingId() throws IOException {
        // Callers must treat this IOException as no id being available.
        throw new IOException("no advertising id service");
    }
}
