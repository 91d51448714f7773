package com.brivirel.notepad.xternal.inter;

import android.app.Activity;

import com.brivirel.notepad.core.Logger;
import com.brivirel.notepad.core.AppConfig;
import com.brivirel.notepad.g.c;
import com.brivirel.notepad.g.e;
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
        
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                a_2.b(TAG, "onAdLoaded. Should we show it?");
                // isNeedToShowInter clears the request, so it is checked last. The && stops early,
                // and the request is kept if the ad is not actually loaded.
                if(mInterstitialAd != null && mInterstitialAd.isLoaded() && isNeedToShowInter()){
                	show();
                }else
                	a_2.b(TAG, "Nope.");
            }
            
            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
                //track this in adjust
                EventTrackExtensionModule adjust = EventTrackExtensionManager.getAdjustEventTrackModule();
                if(adjust != null)
                    adjust.trackEvent(null, c.a());
            }
            
            @Override
            public void onAdFailedToLoad(int errorCode) {
            	super.onAdFailedToLoad(errorCode);
            	String error =  String.format("onAdFailedToLoad %s", getErrorReason(errorCode));
            	a_2.b(TAG, "onAdFailedToLoad: "+error);
            	e.a("error load inter: "+error, 1);
            	// Called on every load failure, whether or not a show was locked.
            	SessionUtil.unlockSession();
            }
        });
	}
	
	/**
	 * Static, so all instances share it. Set by showInterstitialIfLoaded when the ad was not
	 * loaded yet. Consumed by onAdLoaded.
	 */
	private static boolean scheduledToShow = false;
	/**
	 * Reads and clears the flag, so each request gives true at most once.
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
		a_2.b(TAG, "Inter decided to show!");
		if(mInterstitialAd != null){
			if(mInterstitialAd.isLoaded()){
				a_2.b(TAG, "Inter is showing now!");
	        	show();
	        	scheduledToShow = false;
	        }else{
	        	a_2.b(TAG, "Inter is not loaded yet.");
	        	load();
	        	// Set even when load() skips the request because a condition fails. The request
	        	// then waits for a later successful load.
	        	scheduledToShow = true;
	        }
		}
		
	}
	
	final void show(){
		// When b_2.d is true, nothing is shown or tracked.
		if(!b_2.d){
			com.brivirel.notepad.f.a_2.a().h();
			SessionUtil.lockSession();//lock session
			a_2.b(TAG, "Yes. Inter is showing now!");
	    	mInterstitialAd.show();
	    	//log event show inter in adjust
	    	EventTrackExtensionModule adjust = EventTrackExtensionManager.getAdjustEventTrackModule();
	    	if(adjust != null)
	    		adjust.trackEvent(null, c.b());
		}
	}

	@Override
	public void load() {
		a_2.b(TAG, "Does we need to load inter?");
		// No request is made unless all of these hold. Then onAdLoaded does not fire from this
		// call.
		if(mInterstitialAd != null && !b_2.d
				&& InterstitialAdManager.single().isDaysAfterLaunchMatchConditions()
				&& InterstitialAdManager.single().isSessionsAfterLaunchMatchConditions()
				&& InterstitialAdManager.single().isTimesPerCurrentSessionConditions()){
			//Begin ad request.
			a_2.b(TAG, "Let's load inter.");
			mInterstitialAd.loadAd(adRequest);
		}else{
			a_2.b(TAG, "Nope. we doesnt!");
		}
	}

	@Override
	public void onDestroy() {
		
	}
	
	public void manualDestroy(){
		
	}
	
	/**
	 * Codes not listed give an empty string. For example, the log then reads "onAdFailedToLoad ".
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
