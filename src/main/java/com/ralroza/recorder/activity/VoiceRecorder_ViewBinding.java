/*
 * Binds the main recording screen: the drawer, content and control containers, the status text and
 * timer, three control buttons, and the preference rows in the drawer. The three control buttons
 * share one handler, onViewClicked, which receives the clicked view so the activity can tell them
 * apart. Every other clickable row calls its own no-argument method. Some preference rows are
 * bound as fields only, with no listener, and five rows get a listener but no field. All of this
 * runs in the constructor on the UI thread, after the base binding sets the banner and toolbar.
 */
package com.ralroza.recorder.activity;

import android.support.annotation.UiThread;
import android.support.constraint.ConstraintLayout;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.ralroza.mp.MaterialColorPreference;
import com.ralroza.mp.MaterialFilePickerPreference;
import com.ralroza.mp.MaterialSeekBarPreference;
import com.ralroza.mp.MaterialStandardPreference;
import com.ralroza.mp.MaterialSwitchPreference;
import com.ralroza.recorder.R;
import com.ralroza.timelyview.TimelyTimeView;

public class VoiceRecorder_ViewBinding extends BaseActivity_ViewBinding {
    private VoiceRecorder target;

    /**
     * One field per clickable view, each holding the reference captured when its listener was
     * attached.
     */
    private View navRestartView;

    private View recordPauseView;

    private View listStopView;

    private View autoStopView;

    private View defaultFileNameView;

    private View buyPremiumView;

    private View id3TagView;

    private View moreAppsView;

    private View rateAppView;

    private View shareAppView;

    private View privacyPolicyView;

    @UiThread
    public VoiceRecorder_ViewBinding(VoiceRecorder target, View source) {
        super(target, source);
        this.target = target;

        // view is reused for each clickable lookup in turn, so each reference is copied to its own
        // field before the next lookup overwrites it.
        View view;
        // The containers, status text and timer are bound as fields only, with no listener
        // attached.
        target.mDrawerLayout = Utils.b(source, R.id.drawer_layout, "field 'mDrawerLayout'", DrawerLayout.class);
        target.mContentView = Utils.b(source, R.id.content, "field 'mContentView'", ConstraintLayout.class);
        target.mButtonControl = Utils.b(source, R.id.button_control_container, "field 'mButtonControl'", LinearLayout.class);
        target.mStatusView = Utils.b(source, R.id.status, "field 'mStatusView'", TextView.class);
        target.mTimerView = Utils.b(source, R.id.timer, "field 'mTimerView'", TimelyTimeView.class);
        // The first of three control buttons wired to the same onViewClicked method.
        view = Utils.findRequiredView(source, R.id.btn_nav_restart, "field 'mBtnNavRestart' and method 'onViewClicked'");
        target.mBtnNavRestart = Utils.c(view, R.id.btn_nav_restart, "field 'mBtnNavRestart'", ImageButton.class);
        navRestartView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                // Passing v is what lets one handler serve the restart, record/pause and list/stop
                // buttons, since v is the view that was clicked.
                target.onViewClicked(v);
            }
        });
        // Record/pause has its own listener instance, but it calls the same handler.
        view = Utils.findRequiredView(source, R.id.btn_record_pause, "field 'mBtnRecordPause' and method 'onViewClicked'");
        target.mBtnRecordPause = Utils.c(view, R.id.btn_record_pause, "field 'mBtnRecordPause'", ImageButton.class);
        recordPauseView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_list_stop, "field 'mBtnListStop' and method 'onViewClicked'");
        target.mBtnListStop = Utils.c(view, R.id.btn_list_stop, "field 'mBtnListStop'", ImageButton.class);
        listStopView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
        // The auto-stop and default file name rows are preference views that are both stored and
        // clickable, each with its own handler.
        view = Utils.findRequiredView(source, R.id.pref_auto_stop, "field 'mAutoStopPreference' and method 'showTimePicker'");
        target.mAutoStopPreference = Utils.c(view, R.id.pref_auto_stop, "field 'mAutoStopPreference'", MaterialStandardPreference.class);
        autoStopView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.showTimePicker();
            }
        });
        view = Utils.findRequiredView(source, R.id.pref_default_file_name, "field 'mDefaultFileNamePreference' and method 'onPrefDefaultFileNameClicked'");
        target.mDefaultFileNamePreference = Utils.c(view, R.id.pref_default_file_name, "field 'mDefaultFileNamePreference'", MaterialStandardPreference.class);
        defaultFileNameView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onPrefDefaultFileNameClicked();
            }
        });
        // The theme color and recordings path rows are bound as fields only; this binding attaches
        // no click listener to them.
        target.mThemeColorPreference = Utils.b(source, R.id.pref_theme_color, "field 'mThemeColorPreference'", MaterialColorPreference.class);
        target.mRecordingsPathPreference = Utils.b(source, R.id.pref_recordings_path, "field 'mRecordingsPathPreference'", MaterialFilePickerPreference.class);
        // The field name and the id differ here: the view with id pref_buy_premium is stored in
        // mRemoveAdsPreference, and its click calls buyPremium.
        view = Utils.findRequiredView(source, R.id.pref_buy_premium, "field 'mRemoveAdsPreference' and method 'buyPremium'");
        target.mRemoveAdsPreference = Utils.c(view, R.id.pref_buy_premium, "field 'mRemoveAdsPreference'", MaterialStandardPreference.class);
        buyPremiumView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.buyPremium();
            }
        });
        // The increase-volume and noise suppressor rows are fields only, with no listener attached
        // here.
        target.mIncreaseVolumePreference = Utils.b(source, R.id.pref_increase_volume, "field 'mIncreaseVolumePreference'", MaterialSeekBarPreference.class);
        target.mNoiseSuppressorPreference = Utils.b(source, R.id.pref_noise_suppressor, "field 'mNoiseSuppressorPreference'", MaterialSwitchPreference.class);
        // From here on the rows have no field on the activity. Each view is only found, kept in
        // this binding and given a click listener, so the description names just the method.
        view = Utils.findRequiredView(source, R.id.pref_id3_tag, "method 'onPrefId3TagClicked'");
        id3TagView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onPrefId3TagClicked();
            }
        });
        view = Utils.findRequiredView(source, R.id.pref_more_apps, "method 'showMoreApps'");
        moreAppsView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.showMoreApps();
            }
        });
        view = Utils.findRequiredView(source, R.id.pref_rate_app, "method 'rateApp'");
        rateAppView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.rateApp();
            }
        });
        view = Utils.findRequiredView(source, R.id.pref_share_app, "method 'shareApp'");
        shareAppView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.shareApp();
            }
        });
        // The last binding step; like the rows above, the privacy policy row is click-only.
        view = Utils.findRequiredView(source, R.id.pref_privacy_policy, "method 'privacyPolicy'");
        privacyPolicyView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.privacyPolicy();
            }
        });
    }
}
