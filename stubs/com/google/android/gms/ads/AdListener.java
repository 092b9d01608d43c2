// Stand-in for the ad SDK's ad listener (there is no ad network here): only the callbacks that
// com.ralroza.recorder.ads.BannerAds overrides.
package com.google.android.gms.ads;

/** Receives the events of an AdView. Every callback does nothing unless overridden. */
public abstract class AdListener {

    /** The ad was closed. */
    public void onAdClosed() {
    }

    /** The ad has loaded. */
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }
}
