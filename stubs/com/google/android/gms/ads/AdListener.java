// Stand-in for the ad SDK's ad listener (there is no ad network here): only the callbacks that
// com.ralroza.recorder.ads.BannerAds overrides, under the obfuscated names it uses.
package com.google.android.gms.ads;

/** Receives the events of an AdView. Every callback does nothing unless overridden. */
public abstract class AdListener {

    /** The ad was closed (obfuscated name). */
    public void e() {
    }

    /** The ad has loaded (obfuscated name). */
    public void k() {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }
}
