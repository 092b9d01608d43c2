// Stand-in for the ad SDK's load error (there is no ad network here): what AdView hands to
// AdListener.onAdFailedToLoad.
package com.google.android.gms.ads;

/** Why an ad did not load. */
public class LoadAdError {

    private final String message;

    public LoadAdError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
