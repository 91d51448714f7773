/*
 * Compile-time constants read across the app. The lowercase names are aliases of the uppercase
 * ones, so changing IS_FREE or MARKET changes both. Being static final, they are inlined wherever
 * they are used, so a change needs a full rebuild.
 */
package com.brivirel.notepad.core;

/** Build flags. This build: the free variant for the Google market, not premium. */
public final class AppConfig {

    public static final boolean IS_FREE = true;
    public static final boolean isFreeVariant = IS_FREE;
    public static final Market MARKET = Market.GOOGLE;
    public static final Market market = MARKET;
    /** Premium: no ads are loaded, shown or tracked. */
    public static final boolean isPremium = false;
    /** Debug: ad networks log and run in test mode. */
    public static final boolean isDebug = false;
    public static final boolean TRACKING_DISABLED = false;
    public static final boolean NO_BANNER = false;
    public static final boolean allToolsUnlocked = false;

    private AppConfig() {
    }
}
