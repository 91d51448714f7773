// Stand-in for the MoPub SDK (com.mopub.mobileads): only the members the app calls. No network
// is reached: a load with an ad unit succeeds with an empty view that shows nothing of a
// network's, one without fails. Callbacks come later on the main thread, as the SDK's do.
package com.mopub.mobileads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class MoPubView extends FrameLayout {

    /**
     * The SDK's BannerAdListener also has onBannerClicked, onBannerExpanded and onBannerCollapsed;
     * this one has only the load and failure callbacks.
     */
    public interface BannerAdListener {
        void onBannerLoaded(MoPubView banner);

        void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private BannerAdListener listener;

    public MoPubView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setBannerAdListener(BannerAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) return;
                if (adUnitId == null) {
                    listener.onBannerFailed(MoPubView.this, MoPubErrorCode.UNSPECIFIED);
                } else {
                    listener.onBannerLoaded(MoPubView.this);
                }
            }
        });
    }

    public void destroy() {
        listener = null;
        removeAllViews();
    }
}
