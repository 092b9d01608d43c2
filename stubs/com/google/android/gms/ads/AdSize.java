// Stand-in for the ad SDK's banner size (there is no ad network here): only what
// com.ralroza.recorder.ads.BannerAds calls.
package com.google.android.gms.ads;

import android.content.Context;

/** The size of a banner. */
public class AdSize {

    private final int widthDp;

    private AdSize(int widthDp) {
        this.widthDp = widthDp;
    }

    /** The anchored adaptive banner size for a width in dp. */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int widthDp) {
        return new AdSize(widthDp);
    }
}
