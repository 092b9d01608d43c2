// Stand-in for the ad SDK's ad request (there is no ad network here): only what
// com.ralroza.recorder.ads.BannerAds calls.
package com.google.android.gms.ads;

/** A request for one ad. */
public class AdRequest {

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
