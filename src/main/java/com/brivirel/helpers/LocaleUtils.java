/*
 * Builds locale codes and help page names from the default Locale.
 */
package com.brivirel.helpers;

import java.util.Locale;

public class LocaleUtils {

    /**
     * Returns the language code, plus "_tw" or "_cn" only for those two countries: zh-TW gives
     * "zh_tw", zh-HK gives "zh", and de-DE gives "de".
     */
    public static String getLocale() {
        String additional = "";
        String country = Locale.getDefault().getCountry().toLowerCase();
        if (country.equals("tw") || country.equals("cn")) {
            additional = "_" + Locale.getDefault().getCountry().toLowerCase();
        }

        FileLogger.logDebug("getCurrentLocale : " + Locale.getDefault().getLanguage() + additional);
        return Locale.getDefault().getLanguage() + additional;
    }

    public static String helpPageFileName(String locale) {
        return "help_" + locale + ".html";
    }

    public static String getLocalizedPage(final String basePage) {
        // Appends with no separator, so the base must end with its own, such as "help_" followed
        // by "de" and ".html".
        return basePage + getLocale() + ".html";
    }
}
