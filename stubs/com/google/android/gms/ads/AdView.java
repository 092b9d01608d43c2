// Stand-in for the ad SDK's banner view: there is no ad network here, so nothing ever loads and
// every request fails. Only what com.ralroza.recorder.ads.BannerAds calls.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/** A banner view; each request ends in AdListener.onAdFailedToLoad, posted to the main thread. */
public class AdView extends View {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private AdSize adSize;
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        handler.post(() -> {
            if (adListener != null) {
                adListener.onAdFailedToLoad(new LoadAdError("No ad network for " + adUnitId));
            }
        });
    }

    /** Destroys the view: answers still pending are dropped. */
    public void destroy() {
        handler.removeCallbacksAndMessages(null);
        adListener = null;
    }

    /** Pauses the view; with no ad there is nothing to pause. */
    public void pause() {
    }

    /** Resumes the view; with no ad there is nothing to resume. */
    public void resume() {
    }
}
