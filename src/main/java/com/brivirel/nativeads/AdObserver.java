/*
 * Callback that receives each native ad once it has loaded.
 */
package com.brivirel.nativeads;

public interface AdObserver {

    public void onAdLoaded(NativeAdItem item);
}
