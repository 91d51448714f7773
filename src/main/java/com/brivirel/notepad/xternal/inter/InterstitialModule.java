/*
 * Wraps a MoPub interstitial so the app can ask for an ad at any time and have it shown now or as
 * soon as loading finishes. init must run first, because it creates the ad object, registers this
 * class as its listener, and showInterstitialIfLoaded uses that object unchecked. If the ad is not
 * ready, a show request starts a load and sets the static scheduledToShow flag.
 * onInterstitialLoaded consumes that flag once and shows the ad. SessionUtil is locked before
 * every show and unlocked in onInterstitialShown or onInterstitialFailed.
 */
package com.brivirel.notepad.xternal.inter;

import android.app.Activity;

import com.brivirel.notepad.core.Logger;
import com.brivirel.notepad.preferences.AppPreferences;
import com.debug.log.DebugLog;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubInterstitial.InterstitialAdListener;

public class InterstitialModule implements ExtensionInterstitialModule, InterstitialAdListener{
	
    private MoPubInterstitial mInterstitial;

    public static final String TAG = "#Interstitial";
	/**
	 * Static, so every instance of this class shares one pending-show flag.
	 */
	private static boolean scheduledToShow = false;
	/**
	 * Test-and-clear: with the flag true, the first call returns true and resets it, and the next
	 * call returns false, so one request yields at most one deferred show.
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
        mInterstitial = new MoPubInterstitial(activity, "YOUR_MOPUB_AD_UNIT_ID");
        mInterstitial.setInterstitialAdListener(this);
        Logger.debug(TAG, "init Interstitial...");
    }

	@Override
	public synchronized void showInterstitialIfLoaded() {
		// While a show is pending, repeat calls do nothing. The pending request is served from
		// onInterstitialLoaded or dropped by onInterstitialFailed.
		if(!scheduledToShow){
			Logger.debug(TAG, "showInterstitialIfLoaded()");
			if(mInterstitial.isReady()){
        		DebugLog.log("Interstitial will show");
        		// The session stays locked from here until onInterstitialShown or
        		// onInterstitialFailed releases it.
        		SessionUtil.lockSession();
        		mInterstitial.show();
        		scheduledToShow = false;
        	}else{
        		DebugLog.log("Interstitial decided to show but not ready yet!");
        		// The flag is set after load() starts, so the loaded callback can show the ad the
        		// user asked for.
        		load();
        		scheduledToShow = true;
        	}
		}
	}

	@Override
	public void load() {
        if(mInterstitial != null)
        	mInterstitial.load();
	}

	@Override
	public void onDestroy() {
		if(mInterstitial != null)
			mInterstitial.destroy();
	}
	
	@Override
	public void onInterstitialFailed(MoPubInterstitial interstitial,
			MoPubErrorCode errorCode) {
		Logger.debug(TAG, "onInterstitialFailed, errorcode: "+errorCode.toString());
		DebugLog.log("onInterstitialFailed, errorcode: "+errorCode.toString());
        // A failed load undoes one count of the stored shown-times counter.
        AppPreferences.getInstance().decrementInterShownTimes();
        SessionUtil.unlockSession();
        // A failed load drops the pending show, so the next request loads again.
        scheduledToShow = false;
	}
	
	@Override
	public void onInterstitialLoaded(MoPubInterstitial interstitial) {
		DebugLog.log("Interstitial loaded!");
    	// Consuming the flag here means a load nobody asked to show, such as one started by load()
    	// alone, only caches the ad.
    	if(isNeedToShowInter()){
    		//lock this session and show the scheduled interstitial
    		SessionUtil.lockSession();
    		interstitial.show();
    	}
	}

	@Override
	public void onInterstitialClicked(MoPubInterstitial interstitial) {
		Logger.debug(TAG, "onInterstitialClicked:  "+interstitial.toString());
	}

	@Override
	public void onInterstitialDismissed(MoPubInterstitial interstitial) {
		Logger.debug(TAG, "onInterstitialDismissed:  "+interstitial.toString());
	}

	

	@Override
	public void onInterstitialShown(MoPubInterstitial interstitial) {
		Logger.debug(TAG, "onInterstitialShown: "+interstitial.toString());
		// Releases the lock taken before show() in either show path.
		SessionUtil.unlockSession();
	}

}
