/*
 * Single-method callback that hands a caller an updated ad view.
 */
package com.brivirel.notepad.xternal;

import android.view.View;

public interface AdAdapterCallback {
    void updateAdView(View view);
}
