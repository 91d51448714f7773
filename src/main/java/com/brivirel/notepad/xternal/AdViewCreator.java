/*
 * Static entry point that delegates ad view creation to the shared MoPubManager instance, passing
 * the activity, parent container and view id through unchanged.
 */
package com.brivirel.notepad.xternal;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.brivirel.notepad.xternal.advert.mopub.MoPubManager;

public class AdViewCreator {

    public static View getFilledAdView(Activity activity, ViewGroup parentContainer, int viewId) {
        return MoPubManager.getInstance().getFilledAdView(activity, parentContainer, viewId);
    }
}
