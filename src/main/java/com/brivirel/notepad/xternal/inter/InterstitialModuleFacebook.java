/*
 * Wraps an Audience Network interstitial with the same show-or-defer pattern as the MoPub module.
 * init creates the ad, registers this class as its listener and adds a test device to AdSettings.
 * A show request that finds no loaded ad starts loadAd and sets the static scheduledToShow flag,
 * and onAdLoaded consumes it once. The session is locked before each show and unlocked when the ad
 * is displayed, dismissed or fails.
 */
package com.brivirel.notepad.xternal.inter;

import android.app.Activity;

import com.brivirel.notepad.core.Logger;
import com.brivirel.notepad.preferences.AppPreferences;
import com.debug.log.DebugLog;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSettings;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

public class InterstitialModuleFacebook implements ExtensionInterstitialModule, InterstitialAdListener{
	
    private InterstitialAd mInterstitial;

    public static final String TAG = "#Interstitial";
	private static boolean scheduledToShow = false;
	/**
	 * Test-and-clear: it returns true at most once per scheduled request.
	 */
	private static boolean isNeedToShowInter(){
		boolean result = false;
		if(scheduledToShow){
			scheduledToShow = false;
			result = true;
		}
		return result;
	}
	
    @Override
    public void init(Activity activity) {
        mInterstitial = new InterstitialAd(activity, "YOUR_FACEBOOK_PLACEMENT_ID");
        mInterstitial.setAdListener(this);
        AdSettings.addTestDevice("YOUR_TEST_DEVICE_HASH");
    }

	@Override
	public void showInterstitialIfLoaded() {
		// While a show is pending, further calls are ignored until onAdLoaded serves it or onError
		// drops it.
		if(!scheduledToShow){
			Logger.debug(TAG, "showInterstitialIfLoaded()");
			if(mInterstitial.isAdLoaded()){
        		DebugLog.log("Interstitial will show");
        		// Locked before showing, and released by onInterstitialDisplayed,
        		// onInterstitialDismissed or onError.
        		SessionUtil.lockSession();
        		mInterstitial.show();
        		scheduledToShow = false;
        	}else{
        		DebugLog.log("Interstitial decided to show but not ready yet!");
        		load();
        		scheduledToShow = true;
        	}
		}
	}

	@Override
	public void load() {
        if(mInterstitial != null)
        	mInterstitial.loadAd();
	}

	@Override
	public void onDestroy() {
		mInterstitial.destroy();
	}


	@Override
	public void onInterstitialDisplayed(Ad ad) {

		// The session is released as soon as the ad appears, and dismissal releases it again.
		SessionUtil.unlockSession();
	}



	@Override
	public void onInterstitialDismissed(Ad ad) {
		SessionUtil.unlockSession();
	}



	@Override
	public void onError(Ad ad, AdError error) {
		Logger.debug(TAG, "onInterstitialFailed, errorcode: "+error.getErrorMessage());
		DebugLog.log("onInterstitialFailed, errorcode: "+error.toString());
        // A failure takes one count off the stored shown-times counter.
        AppPreferences.getInstance().decrementInterShownTimes();
        SessionUtil.unlockSession();
        // A failed load drops the pending show, so the next request loads again.
        scheduledToShow = false;
	}



	@Override
	public void onAdLoaded(Ad ad) {
		// The listener receives a general Ad, so this check limits handling to interstitial ads.
		if(ad instanceof InterstitialAd){
			DebugLog.log("Interstitial loaded!");
			if(isNeedToShowInter()){
				//lock this session and show the scheduled interstitial
				SessionUtil.lockSession();
				// Shows the field's ad, and the flag was already cleared by isNeedToShowInter, so
				// a second load will not show again.
				mInterstitial.show();
			}
		}
	}



	@Override
	public void onAdClicked(Ad ad) {
	}


}
