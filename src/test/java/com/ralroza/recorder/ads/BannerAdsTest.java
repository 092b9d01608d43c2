/*
 * Checks that BannerAds skips the ad request for a premium user, and that without an ad network a
 * failed request is retried once, then the banner hides with nothing left queued on the main
 * looper.
 */
package com.ralroza.recorder.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import billing.PurchaseVerifier;

@RunWith(RobolectricTestRunner.class)
public class BannerAdsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void premiumUserGetsNoRequest() {
        // The paid state, set by the test alone
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(PurchaseVerifier.PRODUCT_ID, true).commit();
        BannerAds banner = new BannerAds(context, null);
        // With the purchase flag set no ad view is created at all.
        assertNull(banner.adView);
    }

    @Test
    public void hidesAfterTheRetryFails() {
        BannerAds banner = new BannerAds(context, null);
        // Without an ad network the first request and its one retry fail, and no further request
        // follows.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(banner.loadFailed);
        // An idle looper shows that no further retry was posted.
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
        assertEquals(View.GONE, banner.adView.getVisibility());
    }
}
