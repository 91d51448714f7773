/*
 * Shows an AdMob interstitial on request, deferring the show until the ad loads. init builds the
 * ad and one AdRequest that every load reuses, and attaches a listener. showInterstitialIfLoaded
 * either calls show at once or calls load and sets the static scheduledToShow flag. The listener's
 * onAdLoaded consumes that flag and calls show. load only requests an ad for non-premium users
 * when all three InterstitialAdManager conditions pass. show counts the display, locks the session
 * and reports the event to the event-tracking module when one is available.
 */
package com.brivirel.notepad.xternal.inter;

import android.app.Activity;

import com.brivirel.notepad.core.Logger;
import com.brivirel.notepad.preferences.AppPreferences;
import com.debug.log.DebugLog;
import com.brivirel.notepad.core.AppConfig;
import com.brivirel.notepad.utils.Event;
import com.brivirel.notepad.xternal.eventtrack.EventTrackExtensionManager;
import com.brivirel.notepad.xternal.eventtrack.EventTrackExtensionModule;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class InterstitialModuleAdMob implements ExtensionInterstitialModule{
	public static final String TAG = "InterstitialAd";
	InterstitialAd mInterstitialAd;
	
	
	private AdRequest adRequest;
	@Override
	public void init(Activity activity) {
		// Create the interstitial.
        mInterstitialAd = new InterstitialAd(activity);
        mInterstitialAd.setAdUnitId("YOUR_ADMOB_AD_UNIT_ID");
        
        // Create ad request.
        adRequest = new AdRequest.Builder().build();
        
        // Callbacks arrive after loadAd, so a deferred show is handled here rather than in
        // showInterstitialIfLoaded.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                Logger.debug(TAG, "onAdLoaded. Should we show it?");
                // Because && short-circuits, isNeedToShowInter runs, and clears the flag, only
                // when the ad exists and is loaded, so a pending request survives a callback with
                // no usable ad.
                if(mInterstitialAd != null && mInterstitialAd.isLoaded() && isNeedToShowInter()){
                	show();
                }else
                	Logger.debug(TAG, "Nope.");
            }
            
            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
                //track this in adjust
                EventTrackExtensionModule adjust = EventTrackExtensionManager.getAdjustEventTrackModule();
                if(adjust != null)
                    adjust.trackEvent(null, Event.adLeftApplication(), null);
            }
            
            @Override
            public void onAdFailedToLoad(int errorCode) {
            	super.onAdFailedToLoad(errorCode);
            	String error =  String.format("onAdFailedToLoad %s", getErrorReason(errorCode));
            	Logger.debug(TAG, "onAdFailedToLoad: "+error);
            	DebugLog.log("error load inter: "+error, 1);
            	// Releases a session lock taken earlier, since no ad will be shown from this load.
            	SessionUtil.unlockSession();
            }
        });
	}
	
	private static boolean scheduledToShow = false;
	/**
	 * Public and static, so any caller can consume the pending show. The first call after
	 * scheduling returns true and clears the flag.
	 */
	public static boolean isNeedToShowInter(){
		boolean result = false;
		if(scheduledToShow){
			scheduledToShow = false;
			result = true;
		}
		return result;
	}

	@Override
	public void showInterstitialIfLoaded() {
		Logger.debug(TAG, "Inter decided to show!");
		// Before init nothing happens, and no show is scheduled.
		if(mInterstitialAd != null){
			if(mInterstitialAd.isLoaded()){
				Logger.debug(TAG, "Inter is showing now!");
	        	show();
	        	scheduledToShow = false;
	        }else{
	        	Logger.debug(TAG, "Inter is not loaded yet.");
	        	load();
	        	// The flag is set even when load() declines to request, so a later successful load
	        	// still shows the ad.
	        	scheduledToShow = true;
	        }
		}
		
	}
	
	/**
	 * show does not check isLoaded itself, so callers check it first, as onAdLoaded and
	 * showInterstitialIfLoaded do.
	 */
	final void show(){
		// When AppConfig.isPremium is true, nothing is shown or tracked.
		if(!AppConfig.isPremium){
			// The shown-times counter rises before the show call, so the stored count includes
			// this display.
			AppPreferences.getInstance().incrementInterShownTimes();
			SessionUtil.lockSession();//lock session
			Logger.debug(TAG, "Yes. Inter is showing now!");
	    	mInterstitialAd.show();
	    	//log event show inter in adjust
	    	EventTrackExtensionModule adjust = EventTrackExtensionManager.getAdjustEventTrackModule();
	    	if(adjust != null)
	    		adjust.trackEvent(null, Event.interstitialShown(), null);
		}
	}

	@Override
	public void load() {
		Logger.debug(TAG, "Does we need to load inter?");
		// Short-circuiting skips the InterstitialAdManager checks when the ad is missing or the
		// user is premium.
		if(mInterstitialAd != null && !AppConfig.isPremium
				&& InterstitialAdManager.single().isDaysAfterLaunchMatchConditions()
				&& InterstitialAdManager.single().isSessionsAfterLaunchMatchConditions()
				&& InterstitialAdManager.single().isTimesPerCurrentSessionConditions()){
			//Begin ad request.
			Logger.debug(TAG, "Let's load inter.");
			mInterstitialAd.loadAd(adRequest);
		}else{
			Logger.debug(TAG, "Nope. we doesnt!");
		}
	}

	@Override
	public void onDestroy() {
		
	}
	
	public void manualDestroy(){
		
	}
	
	/**
	 * Turns the four AdMob request error codes into readable text for the log. Any other code
	 * keeps the initial value.
	 */
	final String getErrorReason(int errorCode) {
        String errorReason = "";
        switch(errorCode) {
            case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                errorReason = "Internal error";
                break;
            case AdRequest.ERROR_CODE_INVALID_REQUEST:
                errorReason = "Invalid request";
                break;
            case AdRequest.ERROR_CODE_NETWORK_ERROR:
                errorReason = "Network Error";
                break;
            case AdRequest.ERROR_CODE_NO_FILL:
                errorReason = "No fill";
                break;
        }
        return errorReason;
    }

}
