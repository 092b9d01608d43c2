/*
 * A vertical, horizontally centred LinearLayout that hosts one AdView, built lazily by loadAd and
 * sized from the screen width in dp. The constructor and setShowAds call loadAd only when the
 * checks on c_2 allow it. Each loadAd call hides the view and sends a fresh request. Listener
 * callbacks feed back into loadAd, and the destroyed and showAds flags decide whether anything is
 * shown. Hosts call destroy, pause and resume, which forward to the AdView once it exists.
 */
package com.ralroza.firebase.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import c2.b_2;
import c2.e_2;
import c2.f_2;
import c2.i_2;

import com.google.android.gms.ads.AdView;

import i0.c_2;

public class BannerAds extends LinearLayout {
    private AdView adView;
    private boolean destroyed = false;
    private boolean showAds = true;
    /**
     * Set by the first e callback and never cleared, so that callback retries at most once for the
     * life of this view.
     */
    private boolean loadFailed;

    public BannerAds(Context context, AttributeSet attrs) {
        super(context, attrs);
        // layout and gravity
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        // load ad banner
        if (!c_2.f(context)
                && c_2.c(context).b()) {
            loadAd();
        }
    }

    private f_2 getAdSize() {
        // Determine the screen width in dp to use for the ad width.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        float widthPixels = displayMetrics.widthPixels;
        float density = displayMetrics.density;
        // Pixels to dp, truncated: 1080 px at density 2.625 gives 411.
        int adWidth = (int) (widthPixels / density);
        // Get the ad size for this width.
        return f_2.a(getContext(), adWidth);
    }

    private void loadAd() {
        if (!showAds || destroyed) return;
        // Only the first call builds the view and its listener; later calls reuse them and just
        // send a new request.
        if (adView == null) {
            adView = new AdView(getContext());
            adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            adView.setAdSize(getAdSize());
            addView(adView);
            adView.setAdListener(new b_2() {
                @Override
                public void e(@NonNull i_2 loadAdError) {
                    if (!loadFailed) {
                        loadFailed = true;
                        loadAd(); // try load ad again
                    }
                }

                @Override
                public void i() {
                    if (!destroyed) {
                        if (showAds) {
                            adView.setVisibility(View.VISIBLE);
                        }
                    }
                }

                @Override
                public void d() {
                    // Goes back through loadAd, which returns at once if ads are off or the view
                    // is destroyed.
                    loadAd(); // load next ad
                }
            });
        }
        // Only the listener's i callback makes the view visible again.
        adView.setVisibility(View.GONE);
        e_2 adRequest = new e_2.a_2().c();
        adView.b(adRequest);
    }

    public void destroy() {
        // Set first so any later loadAd or i callback does nothing.
        destroyed = true;
        if (adView != null) {
            adView.a();
        }
    }

    public void pause() {
        if (adView != null) {
            adView.c();
        }
    }

    public void resume() {
        if (adView != null) {
            adView.d();
        }
    }

    public void setShowAds(boolean showAds) {
        this.showAds = showAds;
        if (adView != null) {
            adView.setVisibility(showAds ? View.VISIBLE : View.GONE);
        }
        // This can run with showAds false; loadAd then returns immediately.
        if (!c_2.f(getContext())
                && c_2.c(getContext()).b()) {
            loadAd();
        }
    }

}
