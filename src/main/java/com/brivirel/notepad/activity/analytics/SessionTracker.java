/*
 * A static method with no state and no effect, so it may be called any number of times from
 * anywhere.
 */
package com.brivirel.notepad.activity.analytics;

/**
 * Session analytics: the notepad grid calls update on each return to it, which records nothing;
 * the session counting itself is SessionUtil's (TrackedActivity).
 */
public class SessionTracker {

    public static void update() {
    }
}
