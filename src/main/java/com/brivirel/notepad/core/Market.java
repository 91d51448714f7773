/*
 * The store targets: AppConfig.MARKET picks one, and AppSettings.getMarket returns it.
 */
package com.brivirel.notepad.core;

public enum Market {
    GOOGLE, SAMSUNG, AMAZON
}
