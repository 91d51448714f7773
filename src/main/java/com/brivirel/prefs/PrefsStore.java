/*
 * Keeps help and house ad ETags, their save times and the serialized ad config in one private
 * SharedPreferences file. A single lazily created instance is shared. init must run with a Context
 * before any read or write, because prefs() uses the stored context. Help entries are keyed per
 * locale name; ad entries use fixed keys.
 */
package com.brivirel.prefs;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsStore {

    private static volatile PrefsStore instance;
    private Context context;

    private PrefsStore() { /*NOP*/ }


    /**
     * Double-checked locking that reads the volatile field into a local, so the common path reads
     * it once.
     */
    public static PrefsStore getInstance() {
        PrefsStore localInstance = instance;
        if (localInstance == null) {
            synchronized (PrefsStore.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new PrefsStore();
                }
            }
        }
        return localInstance;
    }

    private void saveAdConfigTimestamp(long timestamp) {
        edit().putLong("pref_etag_ad_config_timestamp", timestamp).apply();
    }

    /**
     * The key ends in the locale name, so "de" gives "pref_help_timestamp_etag_de".
     */
    private void saveHelpTimestamp(long timestamp, String name) {
        edit().putLong("pref_help_timestamp_etag_" + name, timestamp).apply();
    }

    public String getEtag(String name) {
        return prefs().getString("pref_etag_" + name, "");
    }

    public void init(Context context) {
        // Keeps the application context, which outlives any activity passed in.
        this.context = context.getApplicationContext();
    }

    public void saveEtag(String eTag, String name) {
        edit().putString("pref_etag_" + name, eTag).apply();
        // Records the save time, which HelpContentLoader compares against to skip checks within 15
        // minutes.
        saveHelpTimestamp(System.currentTimeMillis(), name);
    }

    public long getHelpTimestamp(String name) {
        // Returns -1 when nothing has been saved, so the first update check always runs.
        return prefs().getLong("pref_help_timestamp_etag_" + name, -1L);
    }

    /**
     * Each call opens a new editor; apply writes asynchronously.
     */
    protected SharedPreferences.Editor edit() {
        return prefs().edit();
    }

    protected SharedPreferences prefs() {
        return context.getSharedPreferences("com.brivirel.helpmorelib_preferences", Context.MODE_PRIVATE);
    }

    public void saveAdConfigEtag(String eTag) {
        edit().putString("pref_ad_config_etag", eTag).apply();
        saveAdConfigTimestamp(System.currentTimeMillis());
    }

    public String getAdConfigEtag() {
        return prefs().getString("pref_ad_config_etag", "");
    }

    public void saveAdConfig(String config) {
        edit().putString("pref_ad_config", config).apply();
    }

    public String getAdConfig() {
        return prefs().getString("pref_ad_config", "");
    }

    public String getAdjustCampaign() {
        return prefs().getString("key_adjust_campaign", "");
    }
}
