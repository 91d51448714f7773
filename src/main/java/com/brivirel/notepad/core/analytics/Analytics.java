package com.brivirel.notepad.core.analytics;

/**
 * Usage events. Shell: only the members the notepad grid calls; its own issue fills it.
 */
public class Analytics {

    public static void trackTemplate(String templateName) {
    }

    public static void trackPasscodeSet() {
    }
}
