package com.brivirel.notepad.activity.analytics;

/**
 * Session analytics. Shell: only the member the notepad grid calls on each return to it; the
 * session counting itself is SessionUtil's (TrackedActivity).
 */
public class SessionTracker {

    public static void update() {
    }
}
