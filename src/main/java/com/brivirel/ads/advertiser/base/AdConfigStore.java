/*
 * Holds one process-wide ad config, read once as Gson JSON from default shared preferences under a
 * single key, or empty if the key is absent. saveConfig replaces the config in memory and writes
 * it back under the same key.
 */
package com.brivirel.ads.advertiser.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.brivirel.ads.advertiser.base.model.AdConfig;
import com.google.gson.Gson;

public class AdConfigStore {
    private AdConfig config;
    private static volatile AdConfigStore instance;

    private AdConfigStore(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String adConfig = sp.getString("advertiser_ad_config", null);
        if (adConfig != null) {
            Gson mapper = new Gson();
            config = mapper.fromJson(adConfig, AdConfig.class);
        } else {
            config = new AdConfig();
        }
    }

    /**
     * Double-checked locking: the volatile field and the re-read inside the lock make concurrent
     * first calls build only one instance. Only the first call's context is used to read
     * preferences; later contexts are ignored.
     */
    public static AdConfigStore getInstance(Context context) {
        AdConfigStore localInstance = instance;
        if (localInstance == null) {
            synchronized (AdConfigStore.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new AdConfigStore(context);
                }
            }
        }
        return localInstance;
    }

    public void saveConfig(AdConfig config, Context context) {
        this.config = config;
        Gson mapper = new Gson();
        String adConfig = mapper.toJson(this.config);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // apply() writes to disk in the background, so the in-memory config is already replaced
        // before the stored copy is.
        sp.edit().putString("advertiser_ad_config", adConfig).apply();
    }



}
