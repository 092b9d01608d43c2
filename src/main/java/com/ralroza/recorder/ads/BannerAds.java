/*
 * Hosts a single adaptive banner that starts loading on creation unless the user is premium.
 * loadAd builds the ad view once, hides it and requests an ad. The listener shows the ad when it
 * loads, reloads after it is closed, and retries once after a failure. The destroyed and showAds
 * flags gate both new requests and showing, and the host forwards pause, resume and destroy to the
 * view.
 */
package com.ralroza.recorder.ads;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import billing.PurchaseVerifier;

public class BannerAds extends LinearLayout {

    public boolean showAds = true;
    public boolean destroyed;
    public AdView adView;
    /**
     * Set on the first load failure and never cleared here, so a failed load is retried only once
     * in this view's life.
     */
    public boolean loadFailed;

    public BannerAds(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        loadAdIfAllowed();
    }

    // Ad size for the current window width in dp
    private AdSize getAdSize() {
        // Width starts as the display's pixel width; from Android 11 the current window's bounds
        // are used instead, and pixels are then turned into dp. Example: 1080 px at density 2.75
        // gives 392.7, truncated to 392 dp.
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int width = displayMetrics.widthPixels;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            WindowMetrics windowMetrics = windowManager.getCurrentWindowMetrics();
            Rect bounds = windowMetrics.getBounds();
            width = bounds.width();
        }
        float adWidthDp = width / displayMetrics.density;
        int adWidth = (int) adWidthDp;
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(getContext(), adWidth);
    }

    public final void loadAd() {
        if (!showAds || destroyed) {
            return;
        }
        // The ad view and its listener are created only once; later calls just request a new ad.
        if (adView == null) {
            // Create a adView:
            adView = new AdView(getContext());
            adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
            adView.setAdSize(getAdSize());
            addView(adView);
            // configure adView:
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    loadAd();
                }

                @Override
                public void onAdFailedToLoad(LoadAdError error) {
                    if (!loadFailed) {
                        loadFailed = true;
                        loadAd();
                    }
                }

                @Override
                public void onAdLoaded() {
                    // A load finishing after destroy() must not make the view visible.
                    if (destroyed) {
                        return;
                    }
                    if (showAds) {
                        adView.setVisibility(VISIBLE);
                    }
                }
            });
        }
        // Hide the view until the new ad is loaded:
        adView.setVisibility(GONE);
        // Request for new ad:
        adView.loadAd(new AdRequest.Builder().build());
    }

    public void loadAdIfAllowed() {
        if (!PurchaseVerifier.isPremium(getContext())) {
            loadAd();
        }
    }

    public void destroy() {
        // Set before destroying so later callbacks and loadAd calls do nothing.
        destroyed = true;
        if (adView != null) {
            adView.destroy();
        }
    }

    public void pause() {
        if (adView != null) {
            adView.pause();
        }
    }

    public void resume() {
        if (adView != null) {
            adView.resume();
        }
    }

    public void setShowAds(boolean showAds) {
        this.showAds = showAds;
        // Hiding takes effect at once; loadAdIfAllowed then does nothing when showAds is false,
        // since loadAd returns early.
        if (adView != null) adView.setVisibility(showAds ? VISIBLE : GONE);
        loadAdIfAllowed();
    }
}
