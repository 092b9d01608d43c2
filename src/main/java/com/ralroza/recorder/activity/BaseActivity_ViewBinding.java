/*
 * Binds the banner ad and toolbar views from a layout onto a BaseActivity's fields and clears them
 * on unbind. The screen bindings extend it, so their constructors fill these two fields first
 * through super.
 */
package com.ralroza.recorder.activity;

import android.support.annotation.UiThread;
import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ralroza.firebase.ads.BannerAds;
import com.ralroza.recorder.R;

public class BaseActivity_ViewBinding implements Unbinder {
    private BaseActivity target;

    @UiThread
    public BaseActivity_ViewBinding(BaseActivity target, View source) {
        this.target = target;

        target.mBannerAds = Utils.a(source, R.id.banner_ads, "field 'mBannerAds'", BannerAds.class);
        target.mToolbar = Utils.a(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    }

    @Override
    public void unbind() {
        BaseActivity target = this.target;
        // A second unbind throws instead of silently doing nothing.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mBannerAds = null;
        target.mToolbar = null;
    }
}
