/*
 * Runs a playlist screen for recordings. It binds to PlayerService in onStart and gives the
 * service the recordings from the launching intent in onServiceConnected. From then on it mirrors
 * the service's callbacks (start, stop, completion, progress, shuffle, repeat) into the seek bar,
 * buttons, list adapter and album art. Playback is first prepared only after the bottom view's
 * first layout, when an audio visualizer sized from that view is placed behind the content. A
 * popup menu for each recording offers details, rename, delete, share, play and set-as-ringtone.
 * Rename and delete either go through MediaStore, which may need a system confirmation that
 * returns through onActivityResult, or work on the file path directly.
 */
package com.ralroza.recorder.activity;

import android.Manifest;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.media.MediaScannerConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Formatter;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.recyclerview.widget.RecyclerView;

import util.AudioUtils;
import util.Prefs;
import utils.VolumeController;

import com.bumptech.glide.Glide;
import com.ralroza.audiovisualization.AudioHandler;
import com.ralroza.audiovisualization.GLAudioVisualizationView;
import com.ralroza.player.PlayPauseButton;
import com.ralroza.recorder.R;
import com.ralroza.recorder.model.Recording;
import com.ralroza.recorder.service.PlayerService;
import com.ralroza.recorder.widget.CoverFrameLayout;
import com.ralroza.recorder.widget.RecordingsPlayerAdapter;
import com.ralroza.seekbarcompat.SeekBarCompat;
import com.ralroza.slidinguppanel.SlidingUpPanelLayout;
import com.ralroza.widget.MarqueeTextView;

import storage.FileOperations;
import permission.PermissionCallback;
import permission.PermissionManager;
import common.ConnectivityUtils;
import dialog.DialogBuilder;
import dialog.InputDialogBuilder;
import dialog.ItemsDialogBuilder;
import app.rate.RateDialog;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;

import listener.LoadListener;
import listener.PlayerListener;
import listener.SelectionListener;

/**
 * The activity serves as its own service connection, player and list listener, layout listener and
 * seek-bar listener, so `this` is what gets registered with the service, the adapter, the view
 * tree and the seek bar.
 */
public class RecordingsPlayer extends BaseActivity
        implements ServiceConnection, PlayerListener, LoadListener,
        SelectionListener, ViewTreeObserver.OnGlobalLayoutListener,
        SeekBar.OnSeekBarChangeListener {

  /**
   * Request codes that let onActivityResult tell apart the image picker, the system delete
   * confirmation and the system rename confirmation.
   */
  private static final int UPDATE_ART_REQUEST = 13;
  /**
   * Package-visible, and also passed to setResult in removeFromPlaylist when the playlist empties,
   * so a caller can recognise that outcome.
   */
  static final int DELETE_REQUEST_CODE = 14;
  private static final int RENAME_REQUEST_CODE = 15;
  public ConstraintLayout contentLayout;
  public View bottomView;
  public SlidingUpPanelLayout slidingPanel;
  public RecordingsPlayerAdapter recordingsAdapter;
  public RecyclerView recordingsList;
  public MarqueeTextView recordingNameView;
  public SeekBarCompat seekBar;
  public CoverFrameLayout albumArtLayout;
  public TextView currentTimeView, durationTimeView;
  public ImageView albumArtImage;
  public TextView albumArtText;
  public int[] avatarColors;
  public PlayPauseButton playPauseButton;
  public View playPauseView;
  public ImageButton nextButton, prevButton;
  public ImageButton shuffleButton;
  public ImageButton repeatButton;
  /**
   * Non-null only between onServiceConnected and either onServiceDisconnected or onDestroy, which
   * is why nearly every handler below checks it first.
   */
  public PlayerService playerService;
  public VolumeController volumeController;
  /**
   * Set only once, in onStart, so later onStart calls do not bind again; onDestroy uses it to stop
   * the service.
   */
  public Intent serviceIntent;
  /**
   * serviceBound holds the bindService result so unbinding happens only after a successful bind;
   * visualizerListenerSet makes the visualizer attach to the audio session only once.
   */
  public boolean serviceBound, visualizerListenerSet;
  public GLAudioVisualizationView visualizerView;
  /**
   * Hold a recording while a system confirmation dialog is open, so onActivityResult can finish
   * the delete or rename once the user has answered.
   */
  public Recording pendingDeleteRecording;
  public Recording pendingRenameRecording;

  /**
   * Used as a rename validator; it rejects null and empty input only, so a name made only of
   * spaces passes this check.
   */
  public static boolean isValidName(String s) {
    return !TextUtils.isEmpty(s);
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_recordings_player);
    setStatusBarColor(primaryDarkColor);
    contentLayout = findViewById(R.id.content);
    slidingPanel = findViewById(R.id.sliding_layout);
    bottomView = findViewById(R.id.bottom_view);
    albumArtLayout = findViewById(R.id.album_art_layout);
    albumArtText = findViewById(R.id.album_art_text);
    albumArtImage = findViewById(R.id.album_art_image);
    recordingsList = findViewById(R.id.recordings_list);
    recordingNameView = findViewById(R.id.recording_name);
    seekBar = findViewById(R.id.seek_bar);
    currentTimeView = findViewById(R.id.current_time);
    durationTimeView = findViewById(R.id.duration_time);
    playPauseView = findViewById(R.id.btn_play_pause);
    playPauseButton = findViewById(R.id.play_pause_button);
    nextButton = findViewById(R.id.btn_next);
    prevButton = findViewById(R.id.btn_prev);
    repeatButton = findViewById(R.id.repeat_icon);
    shuffleButton = findViewById(R.id.shuffle_icon);
    // The effects group holds the speed and pitch controls and is made visible only on API 23 and
    // above.
    View effectsGroup = findViewById(R.id.group_effects);
    SeekBar volumeSeekBar = findViewById(R.id.volume_seek_bar);
    avatarColors = getResources().getIntArray(R.array.avatar_colors);
    slidingPanel.setFadeOnClickListener(this::collapseOnFadeClick);
    albumArtLayout.setOnClickListener(this::showAlbumArtDialog);
    repeatButton.setOnClickListener(this::toggleRepeat);
    shuffleButton.setOnClickListener(this::toggleShuffle);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      effectsGroup.setVisibility(View.VISIBLE);
      final TextView speedValue = findViewById(R.id.tv_speed_value);
      SeekBar speedSeekBar = findViewById(R.id.speed_seek_bar);
      // The seek bar progress maps to a rate as (progress + 5) / 10: progress 0 gives 0.5,
      // progress 5 gives 1.0 and progress 15 gives 2.0.
      speedValue.setText(String.valueOf((speedSeekBar.getProgress() + 5) / 10f));
      speedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
          // Only user drags refresh the label here; the label's starting value was set from the
          // initial progress just above.
          if (fromUser) {
            speedValue.setText(String.valueOf((progress + 5) / 10f));
          }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
          // The speed reaches the service only when the drag ends, not on every step; without a
          // bound service the label moves but playback is unchanged.
          if (RecordingsPlayer.this.playerService != null) {
            RecordingsPlayer.this.playerService.setSpeed(
                    (seekBar.getProgress() + 5) / 10f);
          }
        }
      });
      final TextView pitchValue = findViewById(R.id.tv_pitch_value);
      SeekBar pitchSeekBar = findViewById(R.id.pitch_seek_bar);
      pitchValue.setText(String.valueOf((pitchSeekBar.getProgress() + 5) / 10f));
      pitchSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
          if (fromUser) {
            pitchValue.setText(String.valueOf((progress + 5) / 10f));
          }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
          // Pitch uses the same (progress + 5) / 10 mapping as speed and is likewise sent only
          // when the drag ends.
          if (RecordingsPlayer.this.playerService != null) {
            RecordingsPlayer.this.playerService.setPitch(
                    (seekBar.getProgress() + 5) / 10f);
          }
        }
      });
    }
    playPauseView.setOnClickListener(this::togglePlayPause);
    nextButton.setOnClickListener(this::playNext);
    // A long press on next or previous seeks by 5 seconds instead of changing track; the handlers
    // return true so the long press is consumed.
    nextButton.setOnLongClickListener(this::seekForward);
    prevButton.setOnClickListener(this::playPrevious);
    prevButton.setOnLongClickListener(this::seekBackward);
    // The controller is registered here and unregistered in onDestroy, so those two calls must
    // stay paired.
    volumeController = new VolumeController(volumeSeekBar);
    volumeController.register();
  }

  @Override
  public void onDestroy() {
    // Teardown order: release the visualizer, unbind only if the bind succeeded, drop the service
    // reference so late UI calls see null, then stop the service started from serviceIntent.
    volumeController.unregister();
    if (visualizerView != null) {
      visualizerView.release();
    }
    if (serviceBound) {
      unbindService(this);
      serviceBound = false;
    }
    playerService = null;
    if (serviceIntent != null) {
      stopService(serviceIntent);
    }
    super.onDestroy();
  }

  @Override
  public void onGlobalLayout() {
    // Removing the listener first makes this run only once, on the first layout after the service
    // connects; the visualizer needs bottomView's measured height for its footer.
    bottomView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    visualizerView = new GLAudioVisualizationView.Builder(this)
            .setBackgroundColor(primaryDarkColor)
            .setBubblesPerLayer(getResources().getInteger(R.integer.bubbles_per_layer))
            .setBubblesRandomSize(true)
            .setBubblesSize(R.dimen.bubbles_size)
            .setLayersCount(getResources().getInteger(R.integer.layers_count))
            .setLayerColors(new int[]{primaryColor})
            .setWavesCount(getResources().getInteger(R.integer.waves_count))
            .setFooterHeight(bottomView.getMeasuredHeight())
            .setWavesHeight(R.dimen.waves_height)
            .build();
    visualizerView.setId(R.id.visualizer_view);
    ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_CONSTRAINT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
    ConstraintSet constraintSet = new ConstraintSet();
    visualizerView.setLayoutParams(params);
    // Index 0 puts the visualizer behind the other children of the content layout.
    contentLayout.addView(visualizerView, 0);
    // The set is cloned after addView so the new view's id is part of it; its start, end and
    // bottom edges are then pinned to the content layout.
    constraintSet.clone(contentLayout);
    constraintSet.connect(R.id.visualizer_view, ConstraintSet.START, R.id.content,
            ConstraintSet.START, 0);
    constraintSet.connect(R.id.visualizer_view, ConstraintSet.END, R.id.content,
            ConstraintSet.END, 0);
    constraintSet.connect(R.id.visualizer_view, ConstraintSet.BOTTOM, R.id.content,
            ConstraintSet.BOTTOM, 0);
    constraintSet.applyTo(contentLayout);
    // The first track is prepared only now, so that when onPlaybackStarted runs it finds
    // visualizerView and can attach it to the audio session.
    if (playerService != null) {
      playerService.prepareCurrent();
    }
  }

  @Override
  public void onPause() {
    if (visualizerView != null) {
      visualizerView.onPause();
    }
    super.onPause();
  }

  @Override
  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    // Runs for every progress change, from a drag or from onProgressUpdate, so the elapsed-time
    // label follows the thumb in both cases.
    currentTimeView.setText(AudioUtils.formatTime(progress, getTimeFormat()));
  }

  @Override
  public void onResume() {
    super.onResume();
    if (visualizerView != null) {
      visualizerView.onResume();
    }
  }

  @Override
  public void onServiceConnected(ComponentName name, IBinder service) {
    PlayerService.PlayerBinder binder = (PlayerService.PlayerBinder) service;
    playerService = binder.getService();
    Intent intent = getIntent();
    // The list comes from the launching intent, and extra_recording is looked up within it by
    // indexOf to find the starting position.
    ArrayList<Recording> recordings = intent.getParcelableArrayListExtra(
            "extra_recordings");
    boolean shuffle = intent.getBooleanExtra("extra_shuffle", false);
    int startIndex = 0;
    // With shuffle requested, extra_recording is ignored and playback starts at index 0.
    if (!shuffle && intent.hasExtra("extra_recording")) {
      startIndex = recordings.indexOf(intent.getParcelableExtra("extra_recording"));
    }
    // The adapter is created before the service gets this listener, because callbacks such as
    // onShuffleChanged and onPlaybackStopped use recordingsAdapter directly.
    recordingsAdapter = new RecordingsPlayerAdapter(this, recordings, startIndex);
    recordingsAdapter.setClickListener(this);
    recordingsAdapter.setMenuListener(this);

    recordingsList.setAdapter(recordingsAdapter);
    recordingsList.setHasFixedSize(true);
    recordingsList.scrollToPosition(startIndex);
    // The listener is set before recordings, shuffle and index are passed in, so any callbacks
    // those setters fire reach this activity.
    playerService.setListener(this);
    playerService.addRecordings(recordings);
    playerService.setShuffle(shuffle);
    playerService.setCurrentIndex(startIndex);
    seekBar.setOnSeekBarChangeListener(this);
    // Playback is not prepared here; it waits for onGlobalLayout, which builds the visualizer
    // first.
    bottomView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    setControlsEnabled(true);
  }

  @Override
  public void onServiceDisconnected(ComponentName name) {
    playerService = null;
    setControlsEnabled(false);
  }

  @Override
  public void onStart() {
    super.onStart();
    // Binding happens only on the first onStart of this instance; BIND_AUTO_CREATE creates the
    // service if it is not already running.
    if (serviceIntent == null) {
      serviceIntent = new Intent(this, PlayerService.class);
      serviceBound = bindService(serviceIntent, this, Context.BIND_AUTO_CREATE);
    }
  }

  @Override
  public void onStartTrackingTouch(SeekBar seekBar) {
    if (playerService != null) {
      // Turning off the service's progress updates keeps onProgressUpdate from moving the thumb
      // while the user drags it.
      playerService.setProgressUpdates(false);
    }
  }

  @Override
  public void onStopTrackingTouch(SeekBar seekBar) {
    if (playerService != null) {
      // The seek is applied first and updates resume after it, so the next progress tick reports
      // the new position.
      playerService.seekTo(seekBar.getProgress());
      playerService.setProgressUpdates(true);
    }
  }

  @Override
  public void onRecordingClick(View v, Recording recording) {
    onRecordingSelected(v, recording);
  }

  @Override
  public void onBackPressed() {
    // Back collapses the panel first while it is in any state other than collapsed. Next, the rate
    // dialog may take the press. The activity closes only when showRateDialog returns false.
    if (slidingPanel.getPanelState() != SlidingUpPanelLayout.STATE_COLLAPSED) {
      slidingPanel.setPanelState(SlidingUpPanelLayout.STATE_COLLAPSED);
    } else if (!showRateDialog()) {
      super.onBackPressed();
    }
  }

  /**
   * Returns the format code for AudioUtils.formatTime: 1 with no service, 3 for a duration of
   * 3,600,000 ms or more, and 2 otherwise.
   */
  public final int getTimeFormat() {
    if (playerService == null) {
      return 1;
    }
    // recordings of an hour or longer are shown with an hour field
    return playerService.getDuration() >= DateUtils.HOUR_IN_MILLIS ? 3 : 2;
  }

  public final void collapseOnFadeClick(View v) {
    slidingPanel.setPanelState(SlidingUpPanelLayout.STATE_COLLAPSED);
  }

  @Override
  public boolean onRecordingLongClick(View v, Recording recording) {
    showRecordingMenu(v, recording);
    return true;
  }

  /**
   * which follows the item order in showAlbumArtDialog: 0 opens the image picker, and any other
   * value clears the saved URI and falls back to the letter avatar.
   */
  public final void onAlbumArtChosen(int which, String name) {
    if (which == 0) {
      Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
      intent.setType("image/*");
      startActivityForResult(intent, UPDATE_ART_REQUEST);
    } else {
      Prefs.remove("album_art_uri");
      updateAlbumArt();
    }
  }

  @Override
  public void onRecordingMenuClick(View v, Recording recording) {
    showRecordingMenu(v, recording);
  }

  public final void showAlbumArtDialog(View v) {
    new ItemsDialogBuilder(this)
            .setIcon(R.drawable.ic_dialog_album_art)
            .setTitle(R.string.album_art)
            .setItems(new String[]{
                    getString(R.string.select_image),
                    getString(R.string.remove_image)
            }, (which, name) -> onAlbumArtChosen(which, name))
            .show();
  }

  @Override
  public void onPlaybackCompleted() {
    // On completion the time label is set to the duration text and the bar to its maximum, so the
    // display shows the end even if the last progress tick came earlier.
    if (visualizerView != null) {
      visualizerView.onPause();
    }
    recordingsAdapter.setPlaying(false);
    currentTimeView.setText(durationTimeView.getText());
    seekBar.setProgress(seekBar.getMax());
    playPauseButton.setPlayed(false);
    playPauseView.setContentDescription(getString(R.string.play));
    albumArtLayout.animateComplete();
  }

  public final void toggleRepeat(View v) {
    if (playerService != null) {
      playerService.toggleRepeatMode();
    }
  }

  @Override
  public void onPlaybackStarted(boolean newTrack) {
    if (playerService == null) {
      return;
    }
    if (visualizerView != null) {
      // The audio session is read once; later starts only resume the visualizer's rendering.
      if (!visualizerListenerSet) {
        visualizerView.setVisualizerListener(AudioHandler.Factory
                .forAudioSession(playerService.getAudioSessionId()));
        visualizerListenerSet = true;
      }
      visualizerView.onResume();
    }
    // The adapter is null-checked here but not in onPlaybackStopped or onPlaybackCompleted.
    if (recordingsAdapter != null) {
      recordingsAdapter.setCurrentPosition(playerService.getCurrentIndex());
      recordingsAdapter.setPlaying(true);
    }
    recordingsList.scrollToPosition(playerService.getCurrentIndex());
    // The bar's maximum is the duration in milliseconds, the same unit used by seekTo and
    // getCurrentPosition.
    seekBar.setMax(playerService.getDuration());
    playPauseButton.setPlayed(true);
    playPauseView.setContentDescription(getString(R.string.pause));
    // newTrack picks the cover animation: a new-track animation after a track change, a resume
    // animation after a pause.
    if (newTrack) {
      albumArtLayout.animateNewTrack();
    } else {
      albumArtLayout.animateResume();
    }
    recordingNameView.setText(playerService.getCurrentName());
    durationTimeView.setText(AudioUtils.formatTime(playerService.getDuration(), getTimeFormat()));
    updateAlbumArt();
  }

  public final void toggleShuffle(View v) {
    if (playerService != null) {
      playerService.toggleShuffle();
    }
  }

  @Override
  public void onRecordingSelected(View v, Recording recording) {
    if (playerService != null) {
      // The tapped recording becomes current and is prepared; playback then starts through the
      // service's listener callbacks.
      playerService.setCurrentRecording(recording);
      playerService.prepareCurrent();
    }
  }

  public final void togglePlayPause(View v) {
    if (playerService != null) {
      if (playerService.isPlaying()) {
        playerService.pausePlayback();
      } else {
        playerService.startPlayback();
      }
    }
  }

  @Override
  public void onPlaybackStopped() {
    if (visualizerView != null) {
      visualizerView.onPause();
    }
    recordingsAdapter.setPlaying(false);
    playPauseButton.setPlayed(false);
    playPauseView.setContentDescription(getString(R.string.play));
    albumArtLayout.animatePause();
  }

  public final void playNext(View v) {
    if (playerService != null) {
      playerService.playNext();
    }
  }

  @Override
  public void updateRepeatIcon() {
    if (playerService == null) {
      return;
    }
    // Mode 1 and mode 2 show the icon at full opacity (mode 2 with the repeat-one icon); any other
    // mode dims the repeat icon to 0.3. Each mode also sets its own content description.
    switch (playerService.getRepeatMode()) {
      case 1:
        repeatButton.setImageResource(R.drawable.ic_menu_repeat);
        repeatButton.setAlpha(1.0f);
        repeatButton.setContentDescription(getString(R.string.repeat_once));
        break;
      case 2:
        repeatButton.setImageResource(R.drawable.ic_menu_repeat_one);
        repeatButton.setAlpha(1.0f);
        repeatButton.setContentDescription(getString(R.string.no_repeat));
        break;
      default:
        repeatButton.setImageResource(R.drawable.ic_menu_repeat);
        repeatButton.setAlpha(0.3f);
        repeatButton.setContentDescription(getString(R.string.repeat_all));
        break;
    }
  }

  public final boolean seekForward(View v) {
    if (playerService != null) {
      // Moves 5000 ms past the current position; the seek target is passed to the service as
      // computed, with no clamping here.
      playerService.seekTo(playerService.getCurrentPosition() + 5000);
    }
    return true;
  }

  @Override
  public void onShuffleChanged() {
    if (playerService == null) {
      return;
    }
    // Shuffle on is shown at full opacity, off is dimmed to 0.3, matching the repeat button.
    if (playerService.isShuffled()) {
      shuffleButton.setAlpha(1.0f);
      shuffleButton.setContentDescription(getString(R.string.stopping_shuffle));
    } else {
      shuffleButton.setAlpha(0.3f);
      shuffleButton.setContentDescription(getString(R.string.shuffle));
    }
    // The adapter's list is replaced with the service's active list, and the position and scroll
    // are taken from the service's index, which refers to that list.
    recordingsAdapter.setRecordings(playerService.getActiveList());
    recordingsAdapter.setCurrentPosition(playerService.getCurrentIndex());
    recordingsList.scrollToPosition(playerService.getCurrentIndex());
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    switch (requestCode) {
      case UPDATE_ART_REQUEST:
        // A picked image is kept only when its URI string is non-empty; it is stored in Prefs,
        // where updateAlbumArt reads it.
        if (resultCode == RESULT_OK && data != null) {
          String uri = data.getDataString();
          if (!TextUtils.isEmpty(uri)) {
            Prefs.putString("album_art_uri", uri);
            updateAlbumArt();
          }
        }
        break;
      case DELETE_REQUEST_CODE:
        // After the user confirms, requestDelete is called again; a null sender there means
        // nothing more needs confirming, and only then is the item removed from the playlist.
        if (resultCode == RESULT_OK) {
          if (pendingDeleteRecording != null) {
            IntentSender intentSender = pendingDeleteRecording.requestDelete(this);
            if (intentSender == null) {
              removeFromPlaylist(pendingDeleteRecording);
            }
            pendingDeleteRecording = null;
          }
        } else {
          // The pending recording is cleared on every path, including cancel, so a stale recording
          // cannot be acted on by a later result.
          pendingDeleteRecording = null;
        }
        break;
      case RENAME_REQUEST_CODE:
        if (resultCode == RESULT_OK) {
          if (pendingRenameRecording != null) {
            // Rename follows the same pattern: confirm, run rename again, and refresh the list and
            // title only when it returns no further sender.
            IntentSender intentSender = pendingRenameRecording.rename(this);
            if (intentSender == null) {
              refreshRecording(pendingRenameRecording);
            }
            pendingRenameRecording = null;
          }
        } else {
          pendingRenameRecording = null;
        }
        break;
    }
  }

  public final boolean seekBackward(View v) {
    if (playerService != null) {
      // Moves 5000 ms back from the current position; as with seekForward, no bounds are applied
      // here.
      playerService.seekTo(playerService.getCurrentPosition() - 5000);
    }
    return true;
  }

  public final void playPrevious(View v) {
    if (playerService != null) {
      playerService.playPrevious();
    }
  }

  /**
   * Called with true once the service connects and with false when it disconnects.
   */
  public final void setControlsEnabled(boolean enabled) {
    playPauseView.setEnabled(enabled);
    nextButton.setEnabled(enabled);
    prevButton.setEnabled(enabled);
    repeatButton.setEnabled(enabled);
    shuffleButton.setEnabled(enabled);
    seekBar.setEnabled(enabled);
  }

  @Override
  public void onProgressUpdate() {
    if (playerService != null) {
      // Each tick reads the current position in milliseconds into the bar, whose onProgressChanged
      // also updates the label; the label is set here too with the same format.
      seekBar.setProgress(playerService.getCurrentPosition());
      currentTimeView.setText(AudioUtils.formatTime(playerService.getCurrentPosition(),
              getTimeFormat()));
    }
  }

  public final void showRecordingMenu(View anchorView, final Recording recording) {
    PopupMenu menu = new PopupMenu(this, anchorView);
    menu.inflate(R.menu.recording_popup_menu);
    menu.setForceShowIcon(true);
    // The shared popup menu includes a trim action, which is hidden on this screen.
    menu.getMenu().findItem(R.id.action_trim).setVisible(false);
    menu.setOnMenuItemClickListener(i -> onRecordingMenuItemClick(recording, i));
    menu.show();
  }

  @SuppressWarnings("BooleanMethodIsAlwaysInverted")
  public final boolean showRateDialog() {
    return new RateDialog(this)
            .setIconColorResource(R.color.rate_icon_tint)
            .showIfNeeded();
  }

  public final boolean onRecordingMenuItemClick(final Recording recording, MenuItem item) {
    switch (item.getItemId()) {
      case R.id.action_details:
        // The path and last-modified lines are added only when the recording has a non-empty path;
        // title, format, duration and size always appear.
        String details = getString(R.string.id3_title)
                + ": " + recording.getBaseName() + "\n\n"
                + getString(R.string.format) +
                ": " + recording.getExtension().toUpperCase() + "\n\n"
                + getString(R.string.duration) + ": "
                + AudioUtils.formatDuration(recording.getDuration()) + "\n\n"
                + getString(R.string.size)
                + ": " + Formatter.formatFileSize(this, recording.getSize()) + "\n\n"
                + (TextUtils.isEmpty(recording.getPath()) ? "" :
                getString(R.string.path) + ": " + recording.getPath() + "\n\n"
                + getString(R.string.last_modified) + ": " +
                DateFormat.getInstance().format(recording.getLastModified()));
        new DialogBuilder(this)
                .setIcon(R.drawable.ic_dialog_info)
                .setTitle(R.string.details)
                .setMessageText(details)
                .setPositiveButton(R.string.ok, null)
                .show();
        return true;
      case R.id.action_rename:
        new InputDialogBuilder(this)
                .setTitle(R.string.rename)
                .setIcon(R.drawable.ic_dialog_edit)
                .setOnInputListener(R.string.ok, name -> renameRecording(recording, name))
                .setInputText(recording.getBaseName())
                .addValidator(R.string.ex_msg_text_input_dialog_empty,
                        RecordingsPlayer::isValidName)
                .addValidator(R.string.file_already_exists,
                        name -> isNameAvailable(recording, name))
                .show();
        return true;
      case R.id.action_delete:
        new DialogBuilder(this)
                .setIcon(R.drawable.ic_dialog_info)
                .setTitle(R.string.confirm)
                .setMessage(R.string.msg_confirm_delete)
                .setPositiveButton(R.string.ok,
                        (d, which) -> onDeleteConfirmed(recording, d, which))
                .setNegativeButton(R.string.no, null)
                .show();
        return true;
      case R.id.action_share:
        AudioUtils.share(this, recording);
        return true;
      case R.id.action_play:
        if (playerService != null) {
          playerService.setCurrentRecording(recording);
          playerService.prepareCurrent();
        }
        return true;
      case R.id.action_set_as_ringtone:
        // Setting the ringtone needs WRITE_SETTINGS; RingtoneCallback does the work once the
        // permission is granted.
        PermissionManager.with(this)
                .permissions(Manifest.permission.WRITE_SETTINGS)
                .callback(new RingtoneCallback(this, recording))
                .request();
        return true;
    }
    return false;
  }

  public final void updateAlbumArt() {
    String albumArtUri = Prefs.getString("album_art_uri", null);
    // With no stored image and a current recording, a letter avatar is shown: the first character
    // of the base name on a tinted background. Otherwise Glide loads the stored URI, showing the
    // placeholder while it loads.
    if (TextUtils.isEmpty(albumArtUri) && playerService != null &&
            playerService.getCurrentRecording() != null) {
      Recording recording = playerService.getCurrentRecording();
      albumArtImage.setVisibility(View.GONE);
      albumArtText.setVisibility(View.VISIBLE);
      albumArtText.setText(ConnectivityUtils.capitalize(String.valueOf(
              recording.getBaseName().charAt(0))));
      // The tint is chosen by media id modulo the palette size, so a recording keeps the same
      // colour; for example, id 17 with 8 colours uses index 1.
      albumArtText.getBackground().setColorFilter(avatarColors[
                      (int) (recording.getMediaId() % avatarColors.length)],
              PorterDuff.Mode.SRC_ATOP);
    } else {
      albumArtText.setVisibility(View.GONE);
      albumArtImage.setVisibility(View.VISIBLE);
      Glide.with(this)
              .load(albumArtUri)
              .centerCrop()
              .placeholder(R.drawable.album_art)
              .into(albumArtImage);
    }
  }

  public final void deleteRecording(Recording recording) {
    // Removal from the playlist happens only when delete reports success.
    if (recording.delete(this)) {
      removeFromPlaylist(recording);
    }
  }

  public final void removeFromPlaylist(Recording recording) {
    // Deleting the last item (count 1 or less) finishes the activity instead of leaving an empty
    // player, and this check runs before the service null check.
    if (recordingsAdapter.getItemCount() <= 1) {
      showToast(R.string.msg_player_is_empty);
      setResult(DELETE_REQUEST_CODE);
      finish();
      return;
    }

    if (playerService == null) {
      return;
    }

    // The service removes the item first and the adapter follows; the adapter's current position
    // and playing state are then read back from the service, whose index may have shifted.
    playerService.removeRecording(recording);
    recordingsAdapter.removeRecording(recording);
    recordingsAdapter.setCurrentPosition(playerService.getCurrentIndex());
    recordingsAdapter.setPlaying(playerService.isPlaying());
  }

  public final void refreshRecording(Recording recording) {
    if (playerService == null) {
      return;
    }
    // Both the adapter and the service receive the updated recording. The title and art are
    // redrawn only if it is the current one, matched by media id or by path.
    recordingsAdapter.updateRecording(recording);
    playerService.replaceRecording(recording);
    if (playerService.getCurrentRecording().getMediaId() == recording.getMediaId() ||
            playerService.getCurrentRecording().getPath().equals(recording.getPath())) {
      recordingNameView.setText(playerService.getCurrentName());
      updateAlbumArt();
    }
  }

  public final void renameRecording(Recording recording, String newName) {
    // Renaming to the current display name or base name, ignoring case, does nothing.
    if (recording.getDisplayName().equalsIgnoreCase(newName) ||
            recording.getBaseName().equalsIgnoreCase(newName)) { // same name
      return;
    }

    if (AudioUtils.isScopedStorage()) {
      // For MediaStore renames, the extension is added if missing; for example, renaming memo.m4a
      // to talk gives talk.m4a.
      String ext = '.' + recording.getExtension();
      if (!newName.endsWith(ext)) {
        newName += ext;
      }
      // The new display name is set on a Recording built from the original and kept as pending. If
      // rename returns a sender, the user must confirm and onActivityResult completes the rename;
      // otherwise the rename is already done and the list is refreshed now.
      pendingRenameRecording = new Recording(recording);
      pendingRenameRecording.setDisplayName(newName);
      IntentSender intentSender = pendingRenameRecording.rename(this);
      if (intentSender != null) {
        try {
          startIntentSenderForResult(intentSender, RENAME_REQUEST_CODE, null,
                  0, 0, 0, null);
        } catch (IntentSender.SendIntentException e) {
          pendingRenameRecording = null;
        }
      } else {
        refreshRecording(pendingRenameRecording);
      }
    } else {
      String ext = '.' + recording.getExtension();
      File oldFile = recording.getFile();
      // The legacy path keeps the file in its current folder and adds the extension only when the
      // new name lacks it.
      File newFile = new File(oldFile.getParent(),
              newName.endsWith(ext) ? newName : newName + ext);

      // Nothing happens when the new path matches the old one ignoring case, for example when only
      // the letter case of the name changes.
      if (!oldFile.getPath().equalsIgnoreCase(newFile.getPath())) {
        FileOperations.runWithWriteAccess(this, oldFile, () -> moveRecordingFile(oldFile, newFile, recording));
      }
    }
  }

  public final void moveRecordingFile(File oldFile, File newFile, Recording recording) {
    // Everything below runs only when the move succeeds; the recording's path and name are updated
    // only after the file has moved.
    if (FileOperations.moveFile(this, oldFile, newFile)) {
      try {
        // The old MediaStore row is removed by URI. A failure here is printed and ignored so the
        // path update and rescan still go ahead.
        getContentResolver().delete(recording.getUri(), null, null);
      } catch (Exception e) {
        e.printStackTrace();
      }
      recording.setPath(newFile.getPath());
      recording.setDisplayName(newFile.getName());
      // Scanning the new path registers it with MediaStore; the callback receives the new URI, or
      // null if the scan did not add the file.
      MediaScannerConnection.scanFile(RecordingsPlayer.this,
              new String[]{newFile.getPath()}, null,
              (path, uri) -> registerInMediaStore(recording, path, uri));
    }
  }

  public final void registerInMediaStore(Recording recording, String path, Uri uri) {
    // When the scan adds no row, one is inserted by hand with path, title, size, MIME type,
    // default artist and album, and duration. Any failure is printed and skipped, and the list is
    // still refreshed.
    if (uri == null) { // file not added in MediaStore.
      try {
        ContentValues cv = new ContentValues();
        cv.put(MediaStore.Audio.Media.DATA, path);
        cv.put(MediaStore.Audio.Media.TITLE, recording.getBaseName());
        cv.put(MediaStore.Audio.Media.SIZE, new File(path).length());
        cv.put(MediaStore.Audio.Media.MIME_TYPE, recording.getMimeType());
        cv.put(MediaStore.Audio.Media.ARTIST, getString(R.string.default_artist_name));
        cv.put(MediaStore.Audio.Media.ALBUM, getString(R.string.default_album));
        cv.put(MediaStore.Audio.Media.DURATION, AudioUtils.getDurationFromPath(this, path));
        uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cv);
        // The media id is the URI's last path segment parsed as a long, the same as in the branch
        // below.
        recording.setMediaId(Long.parseLong(uri.getLastPathSegment()));
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else {
      recording.setMediaId(Long.parseLong(uri.getLastPathSegment()));
    }
    // The scanner calls back off the UI thread.
    runOnUiThread(() -> refreshRecording(recording));
  }

  /**
   * Returns true for an unchanged name, so the validator accepts it and renameRecording then
   * returns early.
   */
  public final boolean isNameAvailable(Recording recording, String newName) {
    String ext = '.' + recording.getExtension();
    if (recording.getDisplayName().equalsIgnoreCase(newName) ||  // same name
            recording.getBaseName().equalsIgnoreCase(newName)) {
      return true;
    }

    if (AudioUtils.isScopedStorage()) {
      // The name is matched with the extension added if missing, and without regard to case,
      // against display names in external audio; the name counts as free when the query returns no
      // rows or no cursor.
      try (Cursor cursor = getContentResolver().query(
              AudioUtils.isScopedStorage() ? MediaStore.Audio.Media.getContentUri(
                      MediaStore.VOLUME_EXTERNAL) : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
              null,
              MediaStore.Audio.Media.DISPLAY_NAME + " = ? COLLATE NOCASE",
              new String[]{
                      newName.endsWith(ext) ? newName : newName + ext
              },
              null)) {
        return cursor == null || !cursor.moveToNext();
      }
    } else {
      // Legacy storage lists the recording's folder and checks each file name, ignoring case; with
      // no parent folder, the method falls through and returns true.
      File parent = new File(recording.getPath()).getParentFile();
      if (parent != null) {
        boolean taken = false;
        File[] files = parent.listFiles();
        if (files != null) {
          for (File file : files) {
            if (newName.endsWith(ext) ? file.getName().equalsIgnoreCase(newName) :
                    file.getName().equalsIgnoreCase(newName + ext)) {
              taken = true;
              break;
            }
          }
        }
        return !taken;
      }
    }
    return true;
  }

  public final void onDeleteConfirmed(Recording recording, DialogInterface d, int which) {
    if (AudioUtils.isScopedStorage()) {
      // A null sender means the delete finished with no prompt. Otherwise the recording is held as
      // pending and the system confirmation is launched; if launching fails, the pending state is
      // cleared.
      IntentSender intentSender = recording.requestDelete(this);
      if (intentSender == null) {
        removeFromPlaylist(recording);
      } else {
        pendingDeleteRecording = recording;
        try {
          startIntentSenderForResult(intentSender, DELETE_REQUEST_CODE, null,
                  0, 0, 0, null);
        } catch (IntentSender.SendIntentException e) {
          pendingDeleteRecording = null;
        }
      }
    } else {
      // Legacy storage deletes through a path-access check, and the item leaves the playlist only
      // when delete reports success.
      FileOperations.requestAccess(this, recording.getPath(),
              (() -> deleteRecording(recording)));
    }
  }

  /**
   * Static class that keeps the activity and the recording it needs, so the permission result can
   * act on them later.
   */
  public static class RingtoneCallback extends PermissionCallback {

    public final RecordingsPlayer player;
    public final Recording recording;

    public RingtoneCallback(RecordingsPlayer player, Recording recording) {
      this.player = player;
      this.recording = recording;
    }

    @Override
    public void onGranted() {
      // Makes the recording's content URI the device's default ringtone, then confirms with a
      // toast.
      RingtoneManager.setActualDefaultRingtoneUri(player,
              RingtoneManager.TYPE_RINGTONE, recording.getUri());
      player.showToast(R.string.msg_change_ringtone_successful);
    }
  }
}
