/*
 * Both methods are static and do nothing, so calls need no setup and have no effect.
 */
package com.brivirel.notepad.core.analytics;

/**
 * Usage events the notepad grid reports. Nothing is recorded.
 */
public class Analytics {

    public static void trackTemplate(String templateName) {
    }

    public static void trackPasscodeSet() {
    }
}
