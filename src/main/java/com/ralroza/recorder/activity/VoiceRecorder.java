/*
 * Runs the recorder's main screen: it binds to RecorderService, sets the record, pause, stop and
 * reset buttons from the service's state, and hosts a drawer of preferences that write through
 * Prefs. The service reports back through the RecorderListener callbacks and feeds audio levels
 * into visualizerListener, which it shares with the GL visualizer view. After a saved recording, a
 * bottom sheet offers play, rename, share, ringtone, trim, details and delete actions, most of
 * which act on the service's current recording. Preference writes come back through
 * onSharedPreferenceChanged, which refreshes summaries, the badge and the dependent views. The
 * launchingActivity flag is set before in-app launches and read in onStop, where it decides
 * whether a floating widget appears while recording continues in the background.
 */
package com.ralroza.recorder.activity;

import android.Manifest;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import ads.AdManager;

import billing.PurchaseVerifier;

import com.ralroza.audiovisualization.GLAudioVisualizationView;
import com.ralroza.audiovisualization.VisualizerListener;
import com.ralroza.feedback.FeedbackActivity;
import com.ralroza.mp.MaterialChoicePreference;
import com.ralroza.mp.MaterialFilePickerPreference;
import com.ralroza.mp.MaterialSeekBarPreference;
import com.ralroza.mp.MaterialStandardPreference;
import com.ralroza.mp.MaterialSwitchPreference;
import com.ralroza.recorder.MainApplication;
import com.ralroza.recorder.R;
import com.ralroza.recorder.model.Recording;
import com.ralroza.recorder.receiver.AppUpdateReceiver;
import com.ralroza.recorder.service.RecorderService;
import com.ralroza.recorder.widget.WheelView;
import com.ralroza.timelyview.TimelyTimeView;
import com.ralroza.widget.BadgeView;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputLayout;

import common.ConnectivityUtils;

import dialog.DialogBuilder;
import dialog.InputDialogBuilder;
import dialog.ViewDialogBuilder;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;

import listener.RecorderListener;

import permission.PermissionCallback;
import permission.PermissionManager;
import permission.PermissionRequest;

import app.rate.RateDialog;

import storage.FileOperations;

import util.AudioUtils;
import util.Prefs;

/**
 * The activity registers itself in four roles: preference listener, one-shot layout listener for
 * the button bar, service connection and recorder callback target. Most recorder actions go
 * through recorderService, so each entry point checks it for null first.
 */
public class VoiceRecorder extends BaseActivity implements SharedPreferences.OnSharedPreferenceChangeListener,
        ViewTreeObserver.OnGlobalLayoutListener, ServiceConnection, RecorderListener {
    /**
     * Null until onServiceConnected runs. It is cleared again by onServiceDisconnected and
     * onDestroy.
     */
    public RecorderService recorderService;
    /**
     * The ad container is shown only when the purchase check reports that the user is not premium.
     */
    public AdManager adHelper;
    public FrameLayout adContainer;
    /**
     * Used as it stands: onCreate builds it with a purchase listener, onPremiumClick starts a
     * purchase, and onDestroy releases it.
     */
    public PurchaseVerifier headsetHelper;
    public MaterialStandardPreference buyPremiumPref, id3TagPref, autoStopPref, fileNamePref;
    public MaterialChoicePreference bitRatePref;
    public MaterialSeekBarPreference volumePref;
    public MaterialSwitchPreference floatingPref;
    public BottomSheetDialog bottomSheet;
    public DrawerLayout drawerLayout;
    public ConstraintLayout contentLayout;
    public ImageButton navRestartButton, recordPauseButton, stopListButton;
    /**
     * fromRecordIntent is true when the activity was opened by RECORD_SOUND_ACTION, so a saved
     * recording is returned to the caller. launchingActivity is true between an in-app launch and
     * the next onStop, onStart or onResume. serviceBound holds the result of bindService, so the
     * activity unbinds only after a successful bind.
     */
    public boolean fromRecordIntent, launchingActivity, serviceBound;
    public LinearLayout controlContainer;
    public BadgeView badgeView;
    public TimelyTimeView timer;
    public TextView statusText;
    /**
     * Registered in the field initializer, which runs before onCreate, because
     * registerForActivityResult must be called before the activity starts. Results go to
     * onRecordingsResult.
     */
    public final ActivityResultLauncher recordingsLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            this::onRecordingsResult);
    /**
     * Assigned in onCreate only on API 33 and later when notifications are off. It stays null
     * otherwise, and the notification flows that use it are reachable only after that assignment.
     */
    public ActivityResultLauncher permissionLauncher;
    public ActivityResultLauncher notificationSettingsLauncher;
    /**
     * Built lazily in onGlobalLayout, so onPause, onResume and onDestroy check it for null.
     */
    public GLAudioVisualizationView visualizerView;
    /**
     * One listener instance is handed both to the service (setVisualizer) and to the visualizer
     * view, so both use the same level mapping.
     */
    public final VisualizerListener visualizerListener = new VisualizerListener() {
        @Override
        public void onDataReceived(Object level, int length, float[] levels, float[] peaks) {
            applyLevels((Float) level, length, levels, peaks);
        }

        // Turns a level on a 0–100 scale into four steps and writes only slot 0 of levels and
        // peaks. For example, 55 becomes 0.55 and maps to 0.2F; 65 maps to 0.6F; 50 or lower maps
        // to 0F; anything above 70 maps to 1F. Null arrays are left untouched.
        public void applyLevels(Float level, int length, float[] levels, float[] peaks) {
            if (levels != null && peaks != null) {
                double value = level / 100F;
                float result;
                if (value <= 0.5) result = 0F;
                else if (value <= 0.6) result = 0.2F;
                else if (value <= 0.7) result = 0.6F;
                else result = 1F;
                levels[0] = result;
                peaks[0] = result;
            }
        }
    };

    public RecorderService getRecorderService() {
        return recorderService;
    }

    /**
     * Static so it can be passed as a method reference to the rename dialog's validator.
     */
    public static boolean isNotEmpty(String string) {
        return !TextUtils.isEmpty(string);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Views are looked up first because the listeners, badge and summaries below all write to
        // them.
        super.onCreate(savedInstanceState);
        // Layout
        setContentView(R.layout.activity_voice_recorder);
        // Views
        drawerLayout = findViewById(R.id.drawer_layout);
        contentLayout = findViewById(R.id.content);
        controlContainer = findViewById(R.id.button_control_container);
        statusText = findViewById(R.id.status);
        timer = findViewById(R.id.timer);
        navRestartButton = findViewById(R.id.btn_nav_restart);
        recordPauseButton = findViewById(R.id.btn_record_pause);
        stopListButton = findViewById(R.id.btn_list_stop);
        autoStopPref = findViewById(R.id.pref_auto_stop);
        fileNamePref = findViewById(R.id.pref_default_file_name);
        var recordingsPathPref = (MaterialFilePickerPreference) findViewById(R.id.pref_recordings_path);
        buyPremiumPref = findViewById(R.id.pref_buy_premium);
        volumePref = findViewById(R.id.pref_increase_volume);
        id3TagPref = findViewById(R.id.pref_id3_tag);
        bitRatePref = findViewById(R.id.pref_audio_bit_rate);
        floatingPref = findViewById(R.id.pref_show_floating);
        adContainer = findViewById(R.id.ad_container);
        var notificationsPref = (MaterialStandardPreference) findViewById(R.id.pref_notifications);
        var noiseSuppressorPref = (MaterialSwitchPreference) findViewById(R.id.pref_noise_suppressor);
        var autoGainControlPref = (MaterialSwitchPreference) findViewById(R.id.pref_automatic_gain_control);
        // Ads Helper
        adHelper = new AdManager(this, new AdManager.AdListener() {
            @Override
            public void onLoaded(AdManager adManager) {
                // Checks the premium state again when the ad finishes loading, so an ad that loads
                // after a purchase is destroyed rather than shown.
                if (PurchaseVerifier.isPremium(VoiceRecorder.this)) {
                    adHelper.destroy();
                    adContainer.setVisibility(View.GONE);
                } else {
                    adHelper.show(adContainer, R.layout.nav_ads);
                    adContainer.setVisibility(View.VISIBLE);
                }
            }
        });
        // Preferences
        notificationsPref.setVisibility(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? View.VISIBLE: View.GONE);
        // The notifications entry is visible only on API 33 and later, the versions where
        // POST_NOTIFICATIONS is a runtime permission.
        notificationsPref.setOnClickListener(this::openAppNotificationSettings);
        buyPremiumPref.setOnClickListener(this::onPremiumClick);
        id3TagPref.setOnClickListener(this::onId3TagClick);
        fileNamePref.setOnClickListener(this::showDefaultFileNameDialog);
        autoStopPref.setOnClickListener(this::showSleepTimerDialog);
        findViewById(R.id.pref_more_apps).setOnClickListener(this::openMarketApp);
        findViewById(R.id.pref_send_feedback).setOnClickListener(this::openFeedback);
        findViewById(R.id.pref_rate_app).setOnClickListener(this::rateApp);
        findViewById(R.id.pref_share_app).setOnClickListener(this::shareApp);
        findViewById(R.id.pref_privacy_policy).setOnClickListener(this::openPrivacyPolicy);
        // Control buttons
        recordPauseButton.setOnClickListener(this::onRecordClick);
        stopListButton.setOnClickListener(this::onStopClick);
        navRestartButton.setOnClickListener(this::onResetClick);
        // The badge is attached to the stop/list button and shows the count stored under
        // "badge_count".
        badgeView = new BadgeView(this, stopListButton);
        badgeView.setBadgeBackgroundColor(secondaryColor);
        // The visualizer needs the measured height of the button bar as its footer height, so it
        // is built in onGlobalLayout after the first layout pass.
        controlContainer.getViewTreeObserver().addOnGlobalLayoutListener(this);
        // Update badge
        updateBadge();
        // From API 29 on, the recordings path picker is hidden. Below that, it gets the default
        // recordings path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            recordingsPathPref.setVisibility(View.GONE);
        else recordingsPathPref.setDefaultValue(Prefs.PrefDefault.RECORDINGS_PATH);
        // Check if input effects are available on the device
        noiseSuppressorPref.setVisibility(NoiseSuppressor.isAvailable() ? View.VISIBLE : View.GONE);
        // Each input effect switch is shown only if the device reports that effect as available.
        autoGainControlPref.setVisibility(AutomaticGainControl.isAvailable() ? View.VISIBLE : View.GONE);
        //Update sleep timer summary
        updateAutoStopSummary();
        // Update default file name
        updateFileNameSummary();
        // Update format dependent preferences
        updateFormatDependentPrefs();
        // Listen for preference changes
        Prefs.registerListener(this);
        // Back press callback
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Back closes an open drawer first. When the activity was opened by a record
                // intent, back resets the service instead of finishing, and the resulting stop
                // callback decides what happens next.
                if (drawerLayout.isDrawerOpen(GravityCompat.START))
                    drawerLayout.closeDrawer(GravityCompat.START);
                else if (fromRecordIntent && recorderService != null) {
                    recorderService.resetState(true);
                } else finish();
            }
        });
        // The argument is the premium state, so true hides the buy entry; this sets it from the
        // cached state before the verifier reports.
        setBuyPremiumVisible(PurchaseVerifier.isPremium(this));
        // The verifier reports the purchase state asynchronously. Only the not-purchased path
        // loads ads and calls checkPermissions.
        headsetHelper = new PurchaseVerifier(this, new PurchaseVerifier.Listener() {
            @Override
            public void onNotPurchased() {
                // Loading ads leads to onLoaded above, which shows them only if the user is still
                // not premium.
                adHelper.load();
                setAdsVisible(true);
                checkPermissions();
                setBuyPremiumVisible(false);
            }

            @Override
            public void onPurchased() {
                // Any ad already loaded is destroyed and its container hidden, because onLoaded
                // may have shown it before the purchase was confirmed.
                adHelper.destroy();
                adContainer.setVisibility(View.GONE);
                setAdsVisible(false);
                setBuyPremiumVisible(true);
            }
        });
        // Bind recorder service
        bindRecorderService();
        // Check battery optimizations
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Battery optimization exemption exists from API 23, so the check is skipped on older
            // versions.
            var powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // The guide dialog is shown on every launch while the app is not exempt. Dismissing
            // it, including with OK, calls requestBatteryExemption.
            if (!powerManager.isIgnoringBatteryOptimizations(getPackageName())) {
                new ViewDialogBuilder(this)
                        .setIcon(R.drawable.ic_dialog_battery)
                        .setView(R.layout.dialog_battery_guide)
                        .setPositiveButton(R.string.ok, null)
                        .setOnDismissListener(this::requestBatteryExemption)
                        .show();
            }
        }
        // Check notifications
        if (Prefs.getBoolean("check_notifications_permission", true)) {
            // Check notification permissions
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // The permission flow runs only when "check_notifications_permission" is still
                // true. onNotificationsDialogDismissed sets it to false, so the prompt stops once
                // the user dismisses it.
                var notificationManager = (NotificationManager) getSystemService(
                        Context.NOTIFICATION_SERVICE);
                // Check notifications state
                if (!notificationManager.areNotificationsEnabled()) {
                    // Both launchers are registered here, inside onCreate, because registration
                    // after the activity starts is not allowed. Both exist only on this path.
                    notificationSettingsLauncher = registerForActivityResult(
                            new ActivityResultContracts.StartActivityForResult(),
                            this::requestNotificationPermission);
                    // The permission result goes to onNotificationPermissionResult. A denial there
                    // leads to the settings dialog, and returning from settings leads to
                    // requestNotificationPermission.
                    permissionLauncher = registerForActivityResult(
                            new ActivityResultContracts.RequestPermission(),
                            this::onNotificationPermissionResult);
                    // Request permission
                    permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                }
            }
        }
        // Shown when AppUpdateReceiver reports audio files. The dialog cannot be cancelled, so the
        // user must pick one of its buttons.
        if (AppUpdateReceiver.hasAudioFiles()) {
            // Buttons are given null listeners first and real click listeners after show():
            // getButton returns the buttons only once the dialog is shown, and a listener set
            // directly on the button stops the automatic dismiss.
            var dialog = new DialogBuilder(this)
                    .setCancelable(false)
                    .setIcon(R.drawable.ic_dialog_info)
                    .setTitle(R.string.application_upgrade_required)
                    .setMessage(R.string.scoped_storage_warning)
                    .setPositiveButton(R.string.got_it, null)
                    .setNeutralButton(R.string.learn_more, null)
                    .show();
            // Opens the policy page and keeps the dialog open.
            dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(this::openPlayStorePolicy);
            // The dialog is passed on so the callback can close it when it finishes with the
            // storage permission.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
                    view -> requestStoragePermission(dialog, view));
        }
    }

    @Override
    public void onDestroy() {
        // Ads and the purchase verifier are released before the service is handled, because they
        // are not needed during shutdown.
        adHelper.destroy();
        headsetHelper.release();
        if (visualizerView != null) visualizerView.release();
        // Stop listening for preference changes
        Prefs.unregisterListener(this);
        // Destroy recorder service
        if (recorderService != null) {
            // An idle service is unbound and stopped. A busy one keeps recording in the
            // background.
            if (recorderService.isIdle()) {
                if (serviceBound) {
                    unbindService(this);
                    serviceBound = false;
                }
                // stopService is called after unbinding, so nothing remains bound when the stop
                // request is made.
                stopService(new Intent(this, RecorderService.class));
            } else {
                showToast(R.string.msg_recording_in_the_background);
                // The FLAG_ON_TOP command is sent to the service before the binding is dropped, so
                // the service gets it while recording is still active.
                ContextCompat.startForegroundService(this, new Intent(this, RecorderService.class)
                        .putExtra(RecorderService.EXTRA_COMMAND, RecorderService.FLAG_ON_TOP));
                if (serviceBound) {
                    unbindService(this);
                    serviceBound = false;
                }
            }
            // The reference is cleared so that callbacks arriving after destruction see null and
            // skip the service.
            recorderService = null;
        } else if (serviceBound) {
            // This covers a bind that succeeded but whose onServiceConnected never came, so the
            // connection is still released.
            unbindService(this);
            serviceBound = false;
        }
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Kept for onServiceConnected, which reads the stop command when the service binds later.
        setIntent(intent);
        // A stop command arriving while unbound triggers a bind. onServiceConnected then reads the
        // stored intent and handles the stop there.
        if (RecorderService.isStopCommand(intent)) {
            if (recorderService == null) {
                bindRecorderService();
            } else if (!recorderService.isIdle()) openRecordingsList();
        }
        // The activity is in front again, so the floating widget is hidden whenever a service is
        // connected.
        if (recorderService != null) recorderService.showFloatingWidget(false);
        // Update state
        updateControls();
    }

    @Override
    public void onPause() {
        if (visualizerView != null) visualizerView.onPause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (visualizerView != null) visualizerView.onResume();
        // Clears the flag after returning from an in-app launch. Otherwise the next onStop would
        // skip the floating widget.
        launchingActivity = false;
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        // The service runs in the same process, so the binder is the service's LocalBinder and
        // gives direct access to it.
        recorderService = ((RecorderService.LocalBinder) iBinder).getService();
        // The listener and visualizer are attached before the intent is handled, so the first
        // state change already reaches this activity.
        recorderService.setListener(this);
        recorderService.setVisualizer(visualizerListener);
        recorderService.showFloatingWidget(false);
        // A recording that is already running hides the unseen-recordings badge, the same as
        // onRecordingStarted.
        if (!recorderService.isIdle()) badgeView.hide(true);
        // Action from intent
        var intent = getIntent();
        var action = intent.getAction();
        // Set for every connection, so the value always reflects the intent the activity holds
        // right now.
        fromRecordIntent = MediaStore.Audio.Media.RECORD_SOUND_ACTION.equals(action);
        if (fromRecordIntent
                || "com.ralroza.intent.action.START_RECORDING".equals(action)) {
            // Only starts recording when the service is not already recording. A paused session is
            // resumed through toggleRecording.
            if (!recorderService.isRecording()) toggleRecording();
        } else if ("com.ralroza.intent.action.RECORDINGS_LIST".equals(action)) {
            // The list is opened only while idle, because openRecordingsList would otherwise reset
            // the running session.
            if (recorderService.isIdle()) openRecordingsList();
        } else if (RecorderService.isStopCommand(intent)) {
            // Here a busy service is the case that acts: openRecordingsList resets the session
            // when the service is not idle.
            if (!recorderService.isIdle()) openRecordingsList();
        }
        // Ui Update
        updateControls();
    }

    /**
     * Called when the service process goes away unexpectedly. Later UI actions then find null and
     * do nothing.
     */
    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        recorderService = null;
    }

    @Override
    public void onRecordingStarted() {
        // Hide badge
        if (badgeView.isShown()) badgeView.hide(true);
        // Update timer and buttons
        updateControls();
    }

    @Override
    public void onTimeUpdate(long elapsedMillis) {
        // Negative times are ignored, so the timer never shows a value below zero.
        if (elapsedMillis >= 0) {
            timer.setTime(elapsedMillis);
        }
    }

    @Override
    public void onRecordingPaused() {
        // Update buttons & timer
        updateControls();
    }

    @Override
    public void onError(int error) {
        // Controls are refreshed first so the buttons match the service's state after the failure;
        // the error code is then passed to showToast.
        updateControls();
        showToast(error);
    }

    @Override
    public void onRecordingResumed() {
        updateControls();
    }

    @Override
    public void onRecordingStopped(boolean saved) {
        updateControls();
        if (saved) {
            // Each saved recording adds one to the stored badge count. The preference listener
            // then redraws the badge through updateBadge.
            Prefs.putInt("badge_count",
                    Prefs.getInt("badge_count", 0) + 1);
            // When the activity was opened by a record intent, the recording's URI goes back to
            // the caller as the result and the activity finishes. The increment above is undone
            // because the caller, not the list, gets this recording.
            if (fromRecordIntent) {
                if (recorderService != null) {
                    setResult(RESULT_OK, new Intent().setData(recorderService.getRecording().getUri()));
                    // Decrement badge
                    Prefs.putInt("badge_count",
                            Prefs.getInt("badge_count", 0) - 1);
                    finish();
                }
            } else showRecordingActions();
        } else {
            // An unsaved stop changes no count. This only redraws the badge, which
            // onRecordingStarted may have hidden.
            updateBadge();
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (Prefs.PrefKey.LANGUAGE.equals(key)) {
            // The language is applied first. The activity is then restarted in a cleared task so
            // every screen rebuilds with the new strings.
            MainApplication.applyLanguage();
            // Recreate activity
            var intent = new Intent(this, VoiceRecorder.class);
            // NEW_TASK with CLEAR_TASK replaces the whole task. NO_ANIMATION and the zero
            // transition below make the restart look like a redraw.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            overridePendingTransition(0, 0);
        } else if (Prefs.PrefKey.THEME.equals(key)) {
            MainApplication.applyTheme();
        } else if (Prefs.PrefKey.CONNECTIVITY.equals(key)) {
            // The new value is read back from Prefs with a default of true, so a key that was
            // removed enables connectivity.
            ConnectivityUtils.setEnabled(
                    this, Prefs.getBoolean(
                            Prefs.PrefKey.CONNECTIVITY, true));
        } else if ("auto_stop".equals(key)) {
            updateAutoStopSummary();
        } else if (Prefs.PrefKey.AUDIO_FORMAT.equals(key)) {
            updateFormatDependentPrefs();
        } else if ("file_name_prefix".equals(key)
                || "file_name_postfix".equals(key)) {
            updateFileNameSummary();
        } else if ("badge_count".equals(key)) {
            updateBadge();
        } else if (Prefs.PrefKey.SHOW_FLOATING.equals(key)) {
            // Only switching the floating widget on asks for the overlay permission. Switching it
            // off needs nothing.
            if (Prefs.getBoolean(key, false)) {
                PermissionManager.with(this)
                        .permissions(Manifest.permission.SYSTEM_ALERT_WINDOW)
                        .callback(new PermissionCallback() {
                            @Override
                            public void onDenied(ArrayList deniedPermissions) {
                                // A denial writes false back to the preference. That fires this
                                // listener again with false, which does nothing.
                                floatingPref.setValue(false);
                            }
                        }).request();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Hides the widget as soon as the activity is visible, even before the service callback in
        // onNewIntent runs.
        if (recorderService != null) recorderService.showFloatingWidget(false);
        launchingActivity = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        if (recorderService != null) {
            // An in-app launch consumes the flag once and shows no widget. A stop for any other
            // reason shows the widget only while a recording is active or paused.
            if (launchingActivity) {
                launchingActivity = false;
            } else if (!recorderService.isIdle()) {
                recorderService.showFloatingWidget(true);
            }
        }
    }

    @Override
    public void onGlobalLayout() {
        // The listener removes itself first, so the visualizer is built once rather than on every
        // later layout pass.
        controlContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        // The footer height is the button bar's measured height, so the waves are drawn above the
        // controls.
        visualizerView = new GLAudioVisualizationView.Builder(this)
                .setBackgroundColor(primaryDarkColor)
                .setBubblesPerLayer(getResources().getInteger(R.integer.bubbles_per_layer))
                .setBubblesRandomSize(true)
                .setBubblesSize(R.dimen.bubbles_size)
                .setLayersCount(getResources().getInteger(R.integer.layers_count))
                .setLayerColors(new int[]{primaryColor})
                .setWavesCount(getResources().getInteger(R.integer.waves_count))
                .setFooterHeight(controlContainer.getMeasuredHeight())
                .setWavesHeight(R.dimen.waves_height)
                .build();
        visualizerView.setId(R.id.visualizer_view);
        visualizerView.setVisualizerListener(visualizerListener);
        // The width is MATCH_CONSTRAINT, so the start and end constraints below set the width to
        // the full content width.
        var params = new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_CONSTRAINT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT);
        var constraintSet = new ConstraintSet();
        visualizerView.setLayoutParams(params);
        // Added at index 0, so it is drawn behind the existing children of the content layout.
        contentLayout.addView(visualizerView, 0);
        // The constraint set is cloned only after addView, so it includes the new view's id.
        // Without that, the connect calls would have no view to attach to.
        constraintSet.clone(contentLayout);
        constraintSet.connect(R.id.visualizer_view, ConstraintSet.START,
                R.id.content, ConstraintSet.START, 0);
        constraintSet.connect(R.id.visualizer_view, ConstraintSet.END,
                R.id.content, ConstraintSet.END, 0);
        constraintSet.connect(R.id.visualizer_view, ConstraintSet.BOTTOM,
                R.id.content, ConstraintSet.BOTTOM, 0);
        // Only start, end and bottom are constrained, so the wrap-content view sits on the bottom
        // edge.
        constraintSet.applyTo(contentLayout);
    }

    private void updateControls() {
        // With no service, the controls keep their current look.
        if (recorderService == null) return;
        if (recorderService.isRecording()) {
            // Three states: recording, paused and idle. The drawer is locked closed in both active
            // states, so the button with the restart icon acts only as reset.
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            recordPauseButton.setImageResource(R.drawable.recorder_btn_pause);
            recordPauseButton.setContentDescription(getString(R.string.pause));
            stopListButton.setImageResource(R.drawable.recorder_btn_stop);
            stopListButton.setContentDescription(getString(R.string.stop));
            navRestartButton.setImageResource(R.drawable.recorder_btn_restart);
            navRestartButton.setContentDescription(getString(R.string.reset));
            statusText.setText(R.string.recording);
        } else if (recorderService.isPaused()) {
            // When paused, the timer is set from the service's elapsed time, because onTimeUpdate
            // may not be sending updates then.
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            recordPauseButton.setImageResource(R.drawable.recorder_btn_record);
            recordPauseButton.setContentDescription(getString(R.string.record));
            stopListButton.setImageResource(R.drawable.recorder_btn_stop);
            stopListButton.setContentDescription(getString(R.string.stop));
            navRestartButton.setImageResource(R.drawable.recorder_btn_restart);
            navRestartButton.setContentDescription(getString(R.string.reset));
            timer.setTime(recorderService.getElapsedTime());
            statusText.setText(R.string.paused);
        } else {
            // When idle, the stop button turns into the recordings-list button and the reset
            // button opens the drawer. onResetClick follows the same split.
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            recordPauseButton.setImageResource(R.drawable.recorder_btn_record);
            recordPauseButton.setContentDescription(getString(R.string.record));
            stopListButton.setImageResource(R.drawable.recorder_btn_list);
            stopListButton.setContentDescription(getString(R.string.recordings_list));
            navRestartButton.setImageResource(R.drawable.recorder_btn_nav);
            navRestartButton.setContentDescription(getString(R.string.settings));
            // The timer shows zero when idle, which also clears the time left from the last
            // session.
            timer.setTime(0L);
            statusText.setText(R.string.app_name);
        }
    }

    /**
     * "auto_stop" is stored in milliseconds. For example, 900000 gives 900000 / 1000 / 60 = 15
     * minutes in the summary, and 0 means no limit.
     */
    public final void updateAutoStopSummary() {
        int autoStop = Prefs.getInt(
                "auto_stop", 0);
        // Integer division drops any partial minute, but applyAutoStopTimer only stores whole
        // minutes.
        if (autoStop == 0)
            autoStopPref.setSummary(R.string.unlimited);
        else autoStopPref.setSummary(getString(R.string.minutes, autoStop / 1000 / 60));
    }

    /**
     * The badge shows the count of saved recordings not yet seen in the list. openRecordingsList
     * resets it to 0.
     */
    public final void updateBadge() {
        int newEvents = Prefs.getInt(
                "badge_count", 0);
        // Any count other than zero is shown, including a negative one left by more decrements
        // than increments.
        if (newEvents != 0) {
            badgeView.setText(String.valueOf(newEvents));
            badgeView.show(true);
        } else {
            badgeView.hide(true);
        }
    }

    /**
     * The summary uses the same defaults as showDefaultFileNameDialog. With both defaults it reads
     * "Recording HHmmss-MMddyy".
     */
    public final void updateFileNameSummary() {
        String prefix = Prefs.getString("file_name_prefix",
                "Recording");
        String postfix = Prefs.getString("file_name_postfix",
                "HHmmss-MMddyy");
        // If both parts are empty, the summary shows the R.string.number text. If only one part is
        // set, that part is shown on its own.
        if (TextUtils.isEmpty(prefix)) {
            if (TextUtils.isEmpty(postfix))
                fileNamePref.setSummary(R.string.number);
            else fileNamePref.setSummary(postfix);
        } else if (TextUtils.isEmpty(postfix)) {
            fileNamePref.setSummary(prefix);
        } else fileNamePref.setSummary(prefix + " " + postfix);
    }

    /**
     * The service is started as well as bound when it is not running, so it does not depend on
     * this binding alone. The bind result is stored for onDestroy and onServiceDisconnected.
     */
    public final void bindRecorderService() {
        var intent = new Intent(this, RecorderService.class);
        if (!isServiceRunning()) {
            startService(intent);
        }
        // BIND_AUTO_CREATE creates the service if it is not running. onServiceConnected is called
        // later, not during this call.
        serviceBound = bindService(intent, this, BIND_AUTO_CREATE);
    }

    /**
     * When the chosen format equals the lossless default, the volume, ID3 tag and bit rate
     * preferences are hidden; any other format shows all three.
     */
    public final void updateFormatDependentPrefs() {
        boolean lossless = Prefs.PrefDefault.LOSSLESS_FORMAT.equals(
                Prefs.getString(Prefs.PrefKey.AUDIO_FORMAT, Prefs.PrefDefault.AUDIO_FORMAT));
        volumePref.setVisibility(lossless ? View.GONE : View.VISIBLE);
        id3TagPref.setVisibility(lossless ? View.GONE : View.VISIBLE);
        bitRatePref.setVisibility(lossless ? View.GONE : View.VISIBLE);
    }

    /**
     * Checks by class name whether RecorderService appears among the running services.
     * Integer.MAX_VALUE asks for every entry.
     */
    public final boolean isServiceRunning() {
        final String name = RecorderService.class.getName();
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service :
                manager.getRunningServices(Integer.MAX_VALUE)) {
            if (name.equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The argument is the premium state, not the desired visibility: true hides the buy entry,
     * false shows it.
     */
    public final void setBuyPremiumVisible(boolean premium) {
        if (!premium) {
            buyPremiumPref.setVisibility(View.VISIBLE);
        } else {
            buyPremiumPref.setVisibility(View.GONE);
        }
    }

    /**
     * Accepts only the pattern letters H, h, m, s, d, M and y plus '_' and '-'. For example,
     * "HHmmss-MMddyy" passes and "HH:mm" fails at ':'. An empty postfix passes because the loop
     * never runs.
     */
    public final boolean isValidPostfix(TextInputLayout textInputLayout, String postfix) {
        char[] chars = postfix.toCharArray();
        for (char ch : chars) {
            switch (ch) {
                case 'H':
                case 'h':
                case 'm':
                case 's':
                case 'd':
                case 'M':
                case 'y':
                case '_':
                case '-':
                    break;
                // On the first bad character, the field shows an error listing the allowed
                // characters and validation stops.
                default: {
                    textInputLayout.setError(getString(R.string.ex_recording_postfix)
                            + " ('H','h', 'm', 's', 'd', 'M', 'y', '_', '-')");
                    return false;
                }
            }
        }
        // The error is cleared on success, so a message from an earlier failed attempt disappears.
        textInputLayout.setError(null);
        return true;
    }

    /**
     * The stop/list button has two roles: during a session it resets the service with true, and
     * when idle it opens the list.
     */
    public final void openRecordingsList() {
        if (recorderService != null) {
            if (!recorderService.isIdle()) {
                recorderService.resetState(true);
            } else {
                // Opening the list counts every saved recording as seen, so the badge count goes
                // back to zero.
                startActivity(new Intent(this, RecordingsList.class));
                Prefs.putInt("badge_count", 0);
                launchingActivity = true;
            }
        }
    }

    /**
     * A running recording pauses at once. Starting or resuming goes through a permission request
     * first.
     */
    public final void toggleRecording() {
        if (recorderService != null) {
            if (recorderService.isRecording()) {
                recorderService.pauseRecording();
            } else {
                // onGranted checks the service again because the permission result may arrive
                // after the service has been cleared.
                PermissionRequest request = PermissionManager.with(this).callback(new PermissionCallback() {
                    @Override
                    public void onGranted() {
                        if (recorderService != null) {
                            recorderService.toggleRecording();
                        }
                    }
                });
                // With scoped storage, only the microphone is needed. Older storage also needs
                // write access to external storage.
                if (AudioUtils.isScopedStorage()) {
                    request.permissions(Manifest.permission.RECORD_AUDIO).request();
                } else {
                    request.permissions(Manifest.permission.RECORD_AUDIO,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE).request();
                }
            }
        }
    }

    public final void onRecordClick(View view) {
        toggleRecording();
    }

    /**
     * The stop button shares its handler with the list action. openRecordingsList chooses between
     * them from the service state.
     */
    public final void onStopClick(View view) {
        openRecordingsList();
    }

    /**
     * During a session, the restart button asks before resetting. When idle, it toggles the
     * navigation drawer.
     */
    public final void onResetClick(View view) {
        if (recorderService != null && !recorderService.isIdle()) {
            new DialogBuilder(this)
                    .setIcon(R.drawable.ic_dialog_info)
                    .setTitle(R.string.confirm)
                    .setMessage(R.string.msg_confirm_reset_recorder)
                    .setPositiveButton(R.string.yes, this::onResetConfirmed)
                    .setNegativeButton(R.string.no, null)
                    .show();
        } else if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else drawerLayout.openDrawer(GravityCompat.START);
    }

    public final void onFileNameConfirmed(EditText postfixEditText, TextInputLayout tilPostfix,
                                          EditText prefixEditText, AlertDialog dialog, View view) {
        // The postfix is trimmed and written back into the field with the cursor at the end, so
        // the user sees exactly what is checked.
        String postfix = postfixEditText.getText().toString().trim();
        postfixEditText.setText(postfix);
        postfixEditText.setSelection(postfix.length());
        // Both values are saved only if the postfix is valid; otherwise the dialog stays open with
        // the error shown. The prefix is saved trimmed, but nothing checks its content.
        if (isValidPostfix(tilPostfix, postfix)) {
            Prefs.putString(
                    "file_name_prefix",
                    prefixEditText.getText().toString().trim());
            Prefs.putString(
                    "file_name_postfix", postfix);
            dialog.dismiss();
        }
    }

    /**
     * Enables the minute wheel only while auto stop is on. The switch description names the action
     * a tap would take.
     */
    public final void onAutoStopToggled(WheelView wheelView, SwitchCompat switchView,
                                        CompoundButton compoundButton, boolean enable) {
        wheelView.setEnabled(enable);
        switchView.setContentDescription(getString(enable ? R.string.disable_auto_stop :
                R.string.enable_auto_stop));
    }

    /**
     * A grant needs no action. A denial shows a dialog that cannot be cancelled, offering to skip
     * or to open the app's notification settings.
     */
    public final void onNotificationPermissionResult(Boolean isAllowed) {
        if (!isAllowed) {
            // Any dismissal, whether by skip or allow, runs onNotificationsDialogDismissed, so
            // this prompt is not shown at the next launch.
            var dialog = new ViewDialogBuilder(this)
                    .setOnDismissListener(VoiceRecorder::onNotificationsDialogDismissed)
                    .setIcon(R.drawable.ic_dialog_notifications)
                    .setCancelable(false)
                    .setTitle(R.string.notifications)
                    .setMessage(R.string.allow_notifications)
                    .setView(R.layout.dialog_notifications)
                    .show();
            // The buttons belong to the custom layout, so they are wired after show(), once the
            // views exist.
            dialog.findViewById(R.id.btn_skip).setOnClickListener(view -> cancelDialog(dialog, view));
            dialog.findViewById(R.id.btn_allow).setOnClickListener(view -> openNotificationSettings(dialog, view));
        }
    }

    /**
     * The settings screen is opened through notificationSettingsLauncher, so
     * requestNotificationPermission runs when the user comes back.
     */
    public final void openNotificationSettings(AlertDialog dialog, View view) {
        notificationSettingsLauncher.launch(new Intent()
                .setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName()));
        dialog.dismiss();
    }

    /**
     * After returning from settings, the system permission request runs again only if
     * notifications are still off. Its result comes back to onNotificationPermissionResult.
     */
    public final void requestNotificationPermission(ActivityResult result) {
        final NotificationManager manager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);
        // Check notifications state
        if (!manager.areNotificationsEnabled()) {
            // Request permission
            permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
        }
    }

    /**
     * The dialog is given to DeleteRecordingsAction, which is registered as the permission
     * callback.
     */
    public final void requestStoragePermission(AlertDialog dialog, View view) {
        PermissionManager.with(this)
                .callback(new DeleteRecordingsAction(this, dialog))
                .permissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .request();
    }

    public final void showRecordingActions() {
        if (recorderService == null) return;
        // The sheet is stored in a field so that delete, trim and the player result can dismiss it
        // later.
        bottomSheet = new BottomSheetDialog(this);
        final View view = getLayoutInflater().inflate(R.layout.bottom_sheet_action, null, false);
        final TextView nameText = view.findViewById(R.id.recording_name);
        // The name label is passed to the rename action, so a rename updates the open sheet.
        nameText.setText(recorderService.getRecording().getBaseName());
        view.findViewById(R.id.action_play).setOnClickListener(this::playRecording);
        view.findViewById(R.id.action_rename).setOnClickListener(button -> showRenameDialog(nameText, button));
        view.findViewById(R.id.action_share).setOnClickListener(this::shareRecording);
        view.findViewById(R.id.action_set_as_ringtone).setOnClickListener(this::setAsRingtone);
        // Trim is offered only for recordings longer than 3000 ms. A recording of exactly 3 s has
        // the action hidden.
        if (recorderService.getRecording().getDuration() > 3000) {
            view.findViewById(R.id.action_trim).setOnClickListener(this::trimRecording);
        } else view.findViewById(R.id.action_trim).setVisibility(View.GONE);
        view.findViewById(R.id.action_details).setOnClickListener(this::showRecordingDetails);
        view.findViewById(R.id.action_delete).setOnClickListener(this::confirmDelete);
        bottomSheet.setContentView(view);
        bottomSheet.setOnDismissListener(this::onActionSheetDismissed);
        bottomSheet.show();
    }

    /**
     * The field is cleared only when it still holds the sheet that was dismissed, so a newer sheet
     * shown after a trim keeps its reference.
     */
    public final void onActionSheetDismissed(DialogInterface dialog) {
        // The dismiss arrives after a trim has already shown the next sheet
        if (bottomSheet == dialog) bottomSheet = null;
    }

    /**
     * The WRITE_SETTINGS permission is requested first, and the ringtone is set by
     * SetRingtoneAction in the callback.
     */
    public final void setAsRingtone(View view) {
        PermissionManager.with(this)
                .permissions(Manifest.permission.WRITE_SETTINGS)
                .callback(new SetRingtoneAction(this))
                .request();
    }

    /**
     * The fields are filled with the saved values, or the defaults "Recording" and "HHmmss-MMddyy"
     * when none are saved.
     */
    private void showDefaultFileNameDialog(View view) {
        var dialogView = getLayoutInflater().inflate(R.layout.dialog_default_file_name, null, false);
        var prefixEditText = (EditText) dialogView.findViewById(R.id.et_prefix);
        var postfixEditText = (EditText) dialogView.findViewById(R.id.et_postfix);
        var tilPostfix = (TextInputLayout) dialogView.findViewById(R.id.til_postfix);
        // Set the default value
        prefixEditText.setText(
                Prefs.getString("file_name_prefix",
                        "Recording"));
        postfixEditText.setText(
                Prefs.getString("file_name_postfix",
                        "HHmmss-MMddyy"));
        // NameTextWatcher is attached to the postfix field together with its input layout, so it
        // can update the field's error while the user types.
        postfixEditText.addTextChangedListener(new NameTextWatcher(this, tilPostfix));
        var dialog = new MaterialAlertDialogBuilder(this)
                .setView(dialogView)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, null)
                .show();
        // OK is given its own click listener after show(), so an invalid postfix keeps the dialog
        // open. onFileNameConfirmed dismisses it only on success.
        Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        okButton.setOnClickListener(button -> onFileNameConfirmed(postfixEditText, tilPostfix,
                prefixEditText, dialog, button));
    }

    /**
     * Changes take effect only when OK is pressed. Toggling the switch or turning the wheel alone
     * writes nothing.
     */
    public final void showSleepTimerDialog(View view) {
        final var dialogView = getLayoutInflater().inflate(R.layout.dialog_sleep_timer, null, false);
        var wheelView = (WheelView) dialogView.findViewById(R.id.wheel_picker);
        var switchView = (SwitchCompat) dialogView.findViewById(R.id.sc_enable_auto_stop);
        // The switch starts on when a positive auto stop time is stored.
        switchView.setChecked(
                Prefs.getInt("auto_stop", 0) > 0);
        switchView.setContentDescription(getString(switchView.isChecked() ? R.string.disable_auto_stop :
                R.string.enable_auto_stop));
        wheelView.setEnabled(switchView.isChecked());
        ArrayList<String> items = new ArrayList<>();
        // The wheel lists "1" to "120", so minute n sits at index n - 1.
        for (int i = 1; i <= 120; i++) {
            items.add(String.valueOf(i));
        }
        wheelView.setItems(items);
        // The stored milliseconds are converted back to whole minutes to find the wheel position.
        // For example, 900000 gives 15, at index 14.
        int currentMinutes = Prefs.getInt(
                "auto_stop", 0) / 1000 / 60;
        // When auto stop is off, currentMinutes is 0. No item "0" exists, so indexOf returns -1
        // and that value is passed to selectIndex.
        wheelView.selectIndex(items.indexOf(String.valueOf(currentMinutes)));
        wheelView.setContentDescription(getString(R.string.minutes, currentMinutes));
        wheelView.setOnWheelItemSelectedListener(new MinutesChangeListener(this, wheelView));
        // The switch changes only the wheel's enabled state and descriptions. The saved value is
        // written in applyAutoStopTimer.
        switchView.setOnCheckedChangeListener((compoundButton, isChecked) -> onAutoStopToggled(wheelView, switchView,
                compoundButton, isChecked));
        // The OK handler reads the wheel and switch when it runs, so it saves the state they show
        // at that moment.
        new MaterialAlertDialogBuilder(this)
                .setView(dialogView)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, (dialog, which) -> applyAutoStopTimer(wheelView, switchView, dialog, which))
                .show();
    }

    /**
     * Opens the system notification settings for this app directly, without going through a
     * launcher.
     */
    private void openAppNotificationSettings(View view) {
        startActivity(new Intent()
                .setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName()));
    }

    public final void openPlayStorePolicy(View view) {
        final var intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://support.google.com/googleplay/android-developer/answer/10467955"));
        startActivity(intent);
    }

    /**
     * The store app is tried first. If starting it throws, the web address is opened instead.
     * launchingActivity is set only after a launch succeeds.
     */
    public final void openMarketApp(View view) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://dev?id=DEVELOPER_ID"))
                    .setPackage("com.android.vending"));
            launchingActivity = true;
        } catch (Exception e) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/dev?id=DEVELOPER_ID")));
                launchingActivity = true;
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }

    public final void openFeedback(View view) {
        startActivity(new Intent(this, FeedbackActivity.class));
        launchingActivity = true;
    }

    public final void rateApp(View view) {
        RateDialog.openStore(this);
    }

    /**
     * Shares a text with the app's store address through a chooser. Any exception is printed and
     * the flag stays unchanged.
     */
    public final void shareApp(View view) {
        try {
            final Intent intent = new Intent(Intent.ACTION_SEND)
                    .putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name))
                    .putExtra(Intent.EXTRA_TEXT, "Hey check out my app at: https://play.google.com/store/apps/details?id="
                            + getPackageName())
                    .setType("text/plain");
            startActivity(Intent.createChooser(intent, getString(R.string.share_app)));
            launchingActivity = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The flag is set only when the browser intent starts, so a failed launch still lets onStop
     * show the widget.
     */
    public final void openPrivacyPolicy(View view) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://developer.example/privacy-policy/")));
            launchingActivity = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onPremiumClick(View view) {
        headsetHelper.purchase();
    }

    /**
     * The tagger opens from the callback registered with addPermissionCallback.
     */
    private void onId3TagClick(View view) {
        addPermissionCallback(this::openId3Tagger);
    }

    public final void onRecordingsResult(ActivityResult result) {
        // Only the player's DELETE_REQUEST_CODE is acted on. It decrements the badge and closes the
        // action sheet.
        if (result.getResultCode() == RecordingsPlayer.DELETE_REQUEST_CODE) {
            // Decrement badge
            Prefs.putInt("badge_count",
                    Prefs.getInt("badge_count", 0) - 1);
            // Dismiss sheet
            if (bottomSheet != null) bottomSheet.dismiss();
            // Called with null after the badge and sheet are handled, the same as at the end of
            // deleteRecording.
            addPermissionCallback(null);
        }
    }

    /**
     * The success argument is ignored: the tagger opens whenever the callback runs.
     */
    public final void openId3Tagger(boolean success) {
        startActivity(new Intent(this, Id3Tagger.class));
        launchingActivity = true;
    }

    /**
     * The player gets the current recording both on its own and as a one-item list. Its result
     * comes back through recordingsLauncher to onRecordingsResult.
     */
    public final void playRecording(View view) {
        if (recorderService == null) return;
        Intent recordingsPlayer = new Intent(this, RecordingsPlayer.class);
        recordingsPlayer.putExtra("extra_recording",
                recorderService.getRecording());
        ArrayList<Recording> recordings = new ArrayList<>();
        recordings.add(recorderService.getRecording());
        recordingsPlayer.putParcelableArrayListExtra("extra_recordings", recordings);
        recordingsLauncher.launch(recordingsPlayer);
        launchingActivity = true;
    }

    public final void shareRecording(View view) {
        if (recorderService != null)
            AudioUtils.share(this, recorderService.getRecording());
    }

    /**
     * Pre-fills the current base name. The input must be non-empty and pass isFileNameAvailable
     * before renameRecording runs.
     */
    public final void showRenameDialog(TextView nameText, View view) {
        if (recorderService == null) return;
        new InputDialogBuilder(this)
                .setTitle(R.string.rename)
                .setIcon(R.drawable.ic_dialog_edit)
                .setOnInputListener(R.string.ok, input -> renameRecording(nameText, input))
                .setInputText(recorderService.getRecording().getBaseName())
                .addValidator(R.string.ex_msg_text_input_dialog_empty, VoiceRecorder::isNotEmpty)
                .addValidator(R.string.file_already_exists, this::isFileNameAvailable)
                .show();
    }

    /**
     * Returns true when the name can be used. Matching the current recording's own display or base
     * name, ignoring case, is always allowed, so a change of case alone passes.
     */
    public final boolean isFileNameAvailable(String fileBaseName) {
        if (recorderService.getRecording().getDisplayName().equalsIgnoreCase(fileBaseName)
                || recorderService.getRecording().getBaseName().equalsIgnoreCase(fileBaseName))
            return true;
        // The extension is added when missing before names are compared. For example, with
        // extension "mp3", "take2" is checked as "take2.mp3", while "take2.mp3" is checked as it
        // is.
        final String extension = "." + recorderService.getRecording().getExtension();
        // With scoped storage, MediaStore is searched for the display name without regard to case.
        // Any matching row means the name is taken.
        if (AudioUtils.isScopedStorage()) {
            // MediaStore
            try (Cursor cursor = getContentResolver().query(
                    AudioUtils.isScopedStorage()
                            ? MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL)
                            : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    null,
                    MediaStore.Audio.Media.DISPLAY_NAME + " = ? COLLATE NOCASE",
                    new String[]{fileBaseName.endsWith(extension) ? fileBaseName : fileBaseName + extension},
                    null)) {
                if (cursor != null && cursor.moveToNext()) return false;
            }
        } else {
            // File
            var dir = new File(recorderService.getRecording().getPath()).getParentFile();
            // Without scoped storage, the files in the recording's folder are compared by name,
            // ignoring case. If the folder or its listing is missing, the name counts as free.
            if (dir != null) {
                File[] files = dir.listFiles();
                if (files != null) for (var file : files) {
                    if (fileBaseName.endsWith(extension)) {
                        if (file.getName().equalsIgnoreCase(fileBaseName)) return false;
                    } else if (file.getName().equalsIgnoreCase(fileBaseName + extension)) return false;
                }
            }
        }
        return true;
    }

    /**
     * Under scoped storage the display name is changed through the recording itself. Otherwise the
     * file is moved on disk and MediaStore is updated after a scan.
     */
    public final void renameRecording(TextView nameText, String newName) {
        if (AudioUtils.isScopedStorage()) {
            final String extension = "." + recorderService.getRecording().getExtension();
            // The extension is added to the new name only if the user did not type it.
            if (!newName.endsWith(extension)) newName = newName + extension;
            recorderService.getRecording().setDisplayName(newName);
            // After rename, the metadata is refreshed so getBaseName returns the new name for the
            // label.
            recorderService.getRecording().rename(this);
            if (recorderService != null) {
                recorderService.getRecording().refreshMetadata(this);
                nameText.setText(recorderService.getRecording().getBaseName());
            }
        } else {
            final String extension = "." + recorderService.getRecording().getExtension();
            var oldFile = recorderService.getRecording().getFile();
            // The new file stays in the same folder as the old one, with the extension added when
            // missing.
            var newFile = new File(oldFile.getParent(), newName.endsWith(extension) ? newName : (newName + extension));
            // Names that differ only in case count as the same path here, so nothing is moved.
            if (!oldFile.getPath().equalsIgnoreCase(newFile.getPath())) {
                // The move runs through runWithWriteAccess, and its boolean result is stored in
                // launchingActivity, which onStop reads.
                launchingActivity = FileOperations.runWithWriteAccess(
                        this, oldFile, () ->
                                renameFileOnDisk(oldFile, newFile, nameText));
            }
        }
    }

    public final void renameFileOnDisk(File oldFile, File newFile, TextView nameText) {
        // MediaStore and the recording are updated only if the move succeeds. A failed move leaves
        // everything as it was.
        if (FileOperations.moveFile(this, oldFile, newFile)) {
            if (recorderService != null) {
                try {
                    // Remove old entry
                    getContentResolver().delete(
                            recorderService.getRecording().getUri(), null, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The old MediaStore row is deleted first, using the URI from the old state; the
                // path and name are then set to the new file.
                recorderService.getRecording().setPath(newFile.getPath());
                recorderService.getRecording().setDisplayName(newFile.getName());
                // Media scanner; the recording is held for its callback, which may come after
                // onDestroy has cleared the service.
                final Recording recording = recorderService.getRecording();
                // Scanning the new path should create a fresh MediaStore row. The callback
                // receives its URI, or null.
                MediaScannerConnection.scanFile(this, new String[]{newFile.getPath()}, null,
                        (newPath, uri) -> updateMediaStoreEntry(recording, nameText, newPath, uri));
            }
        }
    }

    /**
     * Runs in the media scanner's callback. When the scan returned no URI, a MediaStore row is
     * inserted from the file's attributes; either way, the recording's media id is taken from the
     * URI's last path segment.
     */
    public final void updateMediaStoreEntry(Recording recording, TextView nameText, String newPath, Uri uri) {
        if (uri == null) {
            try {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DATA, newPath);
                values.put(MediaStore.Audio.Media.TITLE, recording.getBaseName());
                values.put(MediaStore.Audio.Media.SIZE, new File(newPath).length());
                values.put(MediaStore.Audio.Media.MIME_TYPE, recording.getMimeType());
                values.put(MediaStore.Audio.Media.ARTIST, getString(R.string.default_artist_name));
                values.put(MediaStore.Audio.Media.ALBUM, getString(R.string.default_album));
                values.put(MediaStore.Audio.Media.DURATION, AudioUtils.getDurationFromPath(this, newPath));
                // The inserted row uses the default artist and album strings and a duration
                // measured from the new file.
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // The last path segment of a MediaStore item URI is its numeric row id, which is
                // parsed here.
                recording.setMediaId(
                        Long.parseLong(uri.getLastPathSegment()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            recording.setMediaId(
                    Long.parseLong(uri.getLastPathSegment()));
        }
        // Refreshes the recording from its new entry, so the base name matches the renamed file.
        recording.refreshMetadata(this);
        // The scanner callback is not guaranteed to run on the main thread, so the label is
        // updated through a post to the view.
        nameText.post(() -> updateRecordingName(recording, nameText));
    }

    public final void updateRecordingName(Recording recording, TextView nameText) {
        nameText.setText(recording.getBaseName());
    }

    public final void trimRecording(View view) {
        if (recorderService != null) {
            // The cut dialog calls back with the trimmed recording. The sheet for the old
            // recording is closed and a new one is opened for the trimmed file.
            showCutDialog(recorderService.getRecording(), recording -> {
                // Dismiss sheet
                if (bottomSheet != null) bottomSheet.dismiss();
                if (recorderService != null) {
                    // Increment
                    if (Prefs.getBoolean("cut_keep_original_file", true))
                        Prefs.putInt("badge_count",
                                Prefs.getInt("badge_count", 0) + 1);
                    // The trimmed recording becomes the service's current recording, so every
                    // sheet action afterwards works on it.
                    recorderService.setRecording(recording);
                    showRecordingActions();
                }
            });
        }
    }

    public final void showRecordingDetails(View view) {
        if (recorderService == null) return;
        // Lines are separated by blank lines. The path and last-modified lines are left out when
        // the recording has no path; the format is the extension in upper case.
        final var details =
                getString(R.string.id3_title) + ": " + recorderService.getRecording().getBaseName() +
                        "\n\n" +
                        getString(R.string.format) + ": " +
                        recorderService.getRecording().getExtension().toUpperCase() +
                        "\n\n" +
                        getString(R.string.duration) + ": " +
                        AudioUtils.formatDuration(recorderService.getRecording().getDuration()) +
                        "\n\n" +
                        getString(R.string.size) + ": " +
                        Formatter.formatFileSize(this, recorderService.getRecording().getSize()) +
                        "\n\n" +
                        (TextUtils.isEmpty(recorderService.getRecording().getPath()) ? "" :
                                (getString(R.string.path) + ": " +
                                        recorderService.getRecording().getPath() + "\n\n" +
                                        getString(R.string.last_modified) + ": " +
                                        DateFormat.getInstance().format(recorderService.getRecording().
                                                getLastModified())));
        new DialogBuilder(this)
                .setIcon(R.drawable.ic_dialog_info)
                .setTitle(R.string.details)
                .setMessageText(details)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    /**
     * The actual delete happens only when OK is pressed, in deleteRecording.
     */
    public final void confirmDelete(View view) {
        new DialogBuilder(this)
                .setIcon(R.drawable.ic_dialog_info)
                .setTitle(R.string.confirm)
                .setMessage(R.string.msg_confirm_delete)
                .setPositiveButton(R.string.ok, this::deleteRecording)
                .setNegativeButton(R.string.no, null)
                .show();
    }

    /**
     * With scoped storage, the badge is decremented only when requestDelete returns null.
     * Otherwise, it is decremented only when delete reports success. The sheet is dismissed either
     * way.
     */
    public final void deleteRecording(DialogInterface dialog, int which) {
        if (recorderService != null) {
            if (AudioUtils.isScopedStorage()) {
                if (recorderService.getRecording().requestDelete(this) == null) {
                    Prefs.putInt("badge_count",
                            Prefs.getInt("badge_count", 0) - 1);
                }
            } else if (recorderService.getRecording().delete(this)) {
                Prefs.putInt("badge_count",
                        Prefs.getInt("badge_count", 0) - 1);
            }
        }
        if (bottomSheet != null) bottomSheet.dismiss();
        addPermissionCallback(null);
    }

    /**
     * Static because it depends only on the two views. The wheel's selected text is read as
     * minutes and stored in milliseconds, or 0 when the switch is off.
     */
    public static void applyAutoStopTimer(WheelView wheelView, SwitchCompat switchView, DialogInterface d, int which) {
        String selectedValue = wheelView.getItems().get(wheelView.getSelectedPosition());
        // For example, a selection of "15" gives 60 * 1000 * 15 = 900000 ms, which
        // updateAutoStopSummary shows as 15 minutes.
        int delay = 60 * 1000 * Integer.parseInt(selectedValue);
        Prefs.putInt("auto_stop",
                switchView.isChecked() ? delay : 0);
    }

    /**
     * Cancelling, rather than dismissing, is how the skip button closes the dialog. The dismiss
     * listener still runs.
     */
    public static void cancelDialog(AlertDialog dialog, View view) {
        dialog.cancel();
    }

    /**
     * Stops the notification prompt from appearing in onCreate again, whatever choice closed the
     * dialog.
     */
    public static void onNotificationsDialogDismissed(DialogInterface dialog) {
        Prefs.putBoolean("check_notifications_permission", false);
    }

    /**
     * Passes false to resetState, unlike the back and stop paths, which pass true.
     */
    public final void onResetConfirmed(DialogInterface dialog, int which) {
        recorderService.resetState(false);
    }

    /**
     * Asks the system for the battery exemption for this package. The try block catches the
     * failure when no activity handles that settings action.
     */
    public final void requestBatteryExemption(DialogInterface dialog) {
        try {
            startActivity(new Intent(
                    Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:" + getPackageName())));
            launchingActivity = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
