// Stand-in for the Adjust attribution SDK (com.adjust.sdk): only the members the app calls.
package com.adjust.sdk;

public interface OnAttributionChangedListener {
    void onAttributionChanged(AdjustAttribution attribution);
}
