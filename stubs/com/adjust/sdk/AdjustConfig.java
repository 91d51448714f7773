// Stand-in for the Adjust attribution SDK (com.adjust.sdk): only the members the app calls.
package com.adjust.sdk;

import android.content.Context;

public class AdjustConfig {
    public static final String ENVIRONMENT_SANDBOX = "sandbox";
    public static final String ENVIRONMENT_PRODUCTION = "production";

    /**
     * Arguments are ignored here; the Adjust SDK keeps the token and environment.
     */
    public AdjustConfig(Context context, String appToken, String environment) {
    }

    public void setEventBufferingEnabled(Boolean enabled) {
    }

    public void setSendInBackground(boolean sendInBackground) {
    }

    public void setLogLevel(LogLevel logLevel) {
    }

    /** No attribution server answers here, so the listener is never called. */
    public void setOnAttributionChangedListener(OnAttributionChangedListener listener) {
    }
}
