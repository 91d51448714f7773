/*
 * Sets Volley's retry policy to a 15-second timeout, zero retries and a backoff multiplier of 1,
 * unless the three-argument constructor passes other values.
 */
package com.brivirel.notepad.remoteconfig;

import com.android.volley.DefaultRetryPolicy;

public class VolleyRetryPolicy extends DefaultRetryPolicy {

    private static int defaultMaxRetries = 0;
    private static int defaultTimeoutMs = 15000;

    public VolleyRetryPolicy() {
        super(defaultTimeoutMs, defaultMaxRetries, 1f);
    }

    public VolleyRetryPolicy(int timeoutMs, int maxRetries, float backoffMultiplier) {
        super(timeoutMs, maxRetries, backoffMultiplier);
    }
}
