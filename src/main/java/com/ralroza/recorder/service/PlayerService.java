package com.ralroza.recorder.service;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import b1.AudioFocusHelper;

import com.ralroza.recorder.model.Recording;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import listener.PlayerListener;

/**
 * Bound playback service. currentIndex always indexes the active list, either recordings or
 * shuffledRecordings.
 */
public class PlayerService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener, AudioManager.OnAudioFocusChangeListener {
    /**
     * Both lists hold the same items, and only their order differs. Every add, remove or replace
     * must touch both.
     */
    public final ArrayList<Recording> recordings = new ArrayList<>();
    public final ArrayList<Recording> shuffledRecordings = new ArrayList<>();
    public final IBinder binder = new PlayerBinder();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The task reposts itself every second until removed. Callers remove it before posting so only
     * one ticker runs.
     */
    public final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (listener != null) {
                listener.onProgressUpdate();
            }
            mainHandler.postDelayed(this, 1000L);
        }
    };
    public MediaPlayer mediaPlayer;
    public AudioFocusHelper focusHelper;
    public float speed = 1.0f;
    public float pitch = 1.0f;
    public boolean shuffled = false;
    public int repeatMode;
    public int currentIndex;
    public PlayerListener listener;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Stops and releases the media player when the client unbinds
     *
     * @param intent the intent that was used to bind
     * @return always false
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // The player is released here and not recreated until onCreate runs again. Returning false
        // means onRebind is not called.
        mediaPlayer.stop();
        mediaPlayer.release();
        return false;
    }

    /**
     * Run only one time when our service is called
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Create new media player
        mediaPlayer = new MediaPlayer();
        // Set attributes
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // Set listeners
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        // Play/Pause in other apps
        focusHelper = new AudioFocusHelper(this, this, mainHandler);
    }

    /**
     * Releases audio focus and stops progress updates
     */
    @Override
    public void onDestroy() {
        // Release focus
        focusHelper.abandonFocus();
        if (listener != null) {
            mainHandler.removeCallbacks(progressRunnable);
            listener.onPlaybackStopped();
        }
        stopForeground(true);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Every focus loss, including transient and duck losses, is negative, so all of them pause
        // playback.
        if (focusChange <= 0) {
            if (isPlaying()) {
                pausePlayback();
            }
        }
    }

    /**
     * Determine whether the player is currently playing
     *
     * @return true if service playing, false if not
     */
    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    /**
     * Ask from service to pause playback
     */
    public void pausePlayback() {
        mediaPlayer.pause();

        if (listener != null) {
            mainHandler.removeCallbacks(progressRunnable);
            listener.onPlaybackStopped();
        }
    }

    /**
     * Go to next position and play it
     */
    public void playNext() {
        // Wraps past the end to 0. With an empty list the failed lookup is caught in
        // prepareCurrent.
        if (++currentIndex >= getActiveList().size()) {
            currentIndex = 0;
        }

        prepareCurrent();
    }

    /**
     * Go to previous position and play it
     */
    public void playPrevious() {
        // Wraps before the start to the last item. For example, with 5 items, index 0 becomes 4.
        if (--currentIndex < 0) {
            currentIndex = getActiveList().size() - 1;
        }

        prepareCurrent();
    }

    /**
     * Ask from service to resume playback
     */
    public void startPlayback() {
        // Request audio focus
        focusHelper.requestFocus();

        // Speed and pitch chosen while paused are applied here, as setting them resumes playback
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setSpeed(speed).setPitch(pitch));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        mediaPlayer.start();

        if (listener != null) {
            // False marks a resume. onPrepared passes true for a newly prepared track.
            listener.onPlaybackStarted(false);
            mainHandler.removeCallbacks(progressRunnable);
            mainHandler.post(progressRunnable);
        }
    }

    /**
     * Get current position already played
     *
     * @return current position already played
     */
    public int getCurrentPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    /**
     * Get current playing recording info
     *
     * @return current playing recording info
     */
    public Recording getCurrentRecording() {
        // Throws when currentIndex is -1 or out of range.
        return getActiveList().get(currentIndex);
    }

    /**
     * Set current recording
     *
     * @param recording will be marked as current
     */
    public void setCurrentRecording(Recording recording) {
        // indexOf uses equals and gives -1 when the recording is not in the active list.
        currentIndex = getActiveList().indexOf(recording);
    }

    /**
     * Set the playing progress of current recording
     *
     * @param msec playing progress
     */
    public void seekTo(int msec) {
        mediaPlayer.seekTo(msec);
    }

    /**
     * Get current recording total playback length
     *
     * @return current recording total playback length
     */
    public int getDuration() {
        return mediaPlayer.getDuration();
    }

    /**
     * Get current audio session id
     *
     * @return current audio session id
     */
    public int getAudioSessionId() {
        return mediaPlayer == null ? 0 : mediaPlayer.getAudioSessionId();
    }

    /**
     * Get current playing recording name
     *
     * @return current playing audio name
     */
    public String getCurrentName() {
        return getCurrentRecording().getDisplayName();
    }

    /**
     * Get the active list, shuffled or in order
     *
     * @return the active list of recordings
     */
    public ArrayList<Recording> getActiveList() {
        return shuffled ? shuffledRecordings : recordings;
    }

    /**
     * Add recordings to both lists, shuffled among themselves in the shuffled list
     *
     * @param list of recordings
     */
    public void addRecordings(List<Recording> list) {
        recordings.addAll(list);
        shuffledRecordings.addAll(list);
        // Only the added recordings are shuffled, after the others, so currentIndex keeps its
        // recording in shuffle mode.
        Collections.shuffle(shuffledRecordings.subList(shuffledRecordings.size() - list.size(), shuffledRecordings.size()));
    }

    /**
     * Remove a recording
     *
     * @param recording is a recording that need to delete
     */
    public void removeRecording(Recording recording) {
        boolean movedToNext = false;
        Recording newCurrent = getCurrentRecording();
        // When the current recording is removed, the next one takes its place, or the first one
        // when it was last. If it is the only one, newCurrent stays the removed item and
        // currentIndex becomes -1.
        if (recording.getMediaId() == newCurrent.getMediaId()) {
            if (getActiveList().size() > 1) {
                newCurrent = getActiveList().get((currentIndex + 1) % getActiveList().size());
                movedToNext = true;
            }
        }

        recordings.remove(recording);
        shuffledRecordings.remove(recording);

        currentIndex = getActiveList().indexOf(newCurrent);

        // Playback restarts only if it was running and moved to a next recording.
        if (isPlaying() && movedToNext) {
            prepareCurrent();
        }
    }

    /**
     * Reset the player and prepare the current recording
     */
    public void prepareCurrent() {
        // reset returns the player to its idle state, which setDataSource requires.
        mediaPlayer.reset();

        try {
            Uri trackUri = getCurrentRecording().getUri();
            mediaPlayer.setDataSource(this, trackUri);
            // Playback starts in onPrepared once preparation finishes.
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            if (listener != null) {
                mainHandler.removeCallbacks(progressRunnable);
                listener.onPlaybackStopped();
            }
        }
    }

    /**
     * The method is called to notify you that the file is ready to be played and
     * tells you to start it
     *
     * @param mp a current media player
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        // Request audio focus
        focusHelper.requestFocus();

        // Set new params for speed and pitch
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                // Speed and pitch are applied on every prepare so each new track keeps the chosen
                // values. A failure is logged and playback still starts.
                mp.setPlaybackParams(mp.getPlaybackParams().setSpeed(speed).setPitch(pitch));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        mp.start();

        if (listener != null) {
            listener.onPlaybackStarted(true);
            mainHandler.removeCallbacks(progressRunnable);
            mainHandler.post(progressRunnable);
        }
    }

    /**
     * Called to indicate an error. Resets the media player.
     *
     * @param mp    the MediaPlayer the error pertains to
     * @param what  the type of error that has occurred:
     *              <ul>
     *                  <li>{@code MEDIA_ERROR_UNKNOWN}</li>
     *                  <li>{@code MEDIA_ERROR_SERVER_DIED}</li>
     *              </ul>
     * @param extra an extra code, specific to the error. Typically
     *              implementation dependent.
     * @return true in repeat one, where the error stops playback, else false
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        mp.reset();
        // Returning false makes MediaPlayer also call onCompletion, so the repeat logic runs after
        // an error. Repeat one would start the reset player again, so there playback stops.
        if (repeatMode != 2) return false;
        if (listener != null) {
            mainHandler.removeCallbacks(progressRunnable);
            listener.onPlaybackStopped();
        }
        return true;
    }

    /**
     * Called when the end of a media source has been reached during playback
     *
     * @param mp the MediaPlayer that reached the end of the file
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // 0 is no repeat, 1 is repeat all and 2 is repeat one.
        switch (repeatMode) {
            case 0:
                // Playback stops after the last item of the active list.
                if (currentIndex == getActiveList().size() - 1) {
                    if (listener != null) {
                        mainHandler.removeCallbacks(progressRunnable);
                        listener.onPlaybackCompleted();
                    }
                } else {
                    mp.reset();
                    playNext();
                }
                break;
            case 2:
                // The completed track is started again without being prepared again.
                startPlayback();
                break;
            case 1:
                mp.reset();
                playNext();
                break;
        }
    }

    /**
     * Set current playing progress listener
     *
     * @param listener receives the playback events
     */
    public void setListener(PlayerListener listener) {
        this.listener = listener;
    }

    /**
     * Set index of the current recording in the active list
     *
     * @param index index in the active list
     */
    public void setCurrentIndex(int index) {
        // No bounds check is done, so callers must pass a valid index into the active list.
        this.currentIndex = index;
    }

    /**
     * Get current position index
     *
     * @return current index
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Set new playing speed
     *
     * @param speed the playback speed
     */
    public void setSpeed(float speed) {
        // The value is stored so onPrepared and startPlayback apply it later. Below API M, or while
        // not playing (a non-zero speed would resume playback), it is only stored.
        this.speed = speed;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && isPlaying()) {
            try {
                mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setSpeed(this.speed));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Set pitch for playing audio
     *
     * @param pitch the playback pitch
     */
    public void setPitch(float pitch) {
        this.pitch = pitch;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && isPlaying()) {
            try {
                mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setPitch(this.pitch));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Determine is play all and shuffle ?
     *
     * @return true if it is
     */
    public boolean isShuffled() {
        return shuffled;
    }

    /**
     * Set new playing order
     *
     * @param shuffle true | false
     */
    public void setShuffle(boolean shuffle) {
        // The current recording is read before the flag flips, so it stays current in the new
        // order.
        Recording current = getCurrentRecording();
        shuffled = shuffle;
        currentIndex = getActiveList().indexOf(current);

        if (listener != null) {
            listener.onShuffleChanged();
        }
    }

    /**
     * Set time updating enabled. We update time by using a ticker
     *
     * @param enabled true if it enabled
     */
    public void setProgressUpdates(boolean enabled) {
        // Removing first means enabling twice still leaves only one ticker.
        mainHandler.removeCallbacks(progressRunnable);
        if (enabled) {
            mainHandler.post(progressRunnable);
        }
    }

    /**
     * Toggle shuffle mode
     */
    public void toggleShuffle() {
        setShuffle(!shuffled);
    }

    /**
     * Get repeat mode number
     *
     * @return 0, 1, 2
     */
    public int getRepeatMode() {
        return repeatMode;
    }

    /**
     * Set repeat mode by number
     *
     * @param repeatMode will be one of three values. 0: non repeat, 1: repeat all, 2: repeat one
     */
    public void setRepeatMode(int repeatMode) {
        this.repeatMode = repeatMode;
        if (listener != null) {
            listener.updateRepeatIcon();
        }
    }

    /**
     * Toggle current repeat mode
     */
    public void toggleRepeatMode() {
        // Cycles 0 to 1 to 2 and back to 0. Any other value is left unchanged.
        switch (repeatMode) {
            case 0:
                setRepeatMode(1);
                break;
            case 1:
                setRepeatMode(2);
                break;
            case 2:
                setRepeatMode(0);
                break;
        }
    }

    /**
     * Replace an old recording with a new recording
     *
     * @param recording a new recording
     */
    public void replaceRecording(Recording recording) {
        // A match is by id or path, and only the first match in each list is replaced. Each list
        // is searched on its own because their orders differ.
        for (int i = 0; i < recordings.size(); i++) {
            if (recordings.get(i).getMediaId() == recording.getMediaId()
                    || recordings.get(i).getPath().equals(recording.getPath())) {
                recordings.set(i, recording);
                break;
            }
        }
        for (int i = 0; i < shuffledRecordings.size(); i++) {
            if (shuffledRecordings.get(i).getMediaId() == recording.getMediaId()
                    || shuffledRecordings.get(i).getPath().equals(recording.getPath())) {
                shuffledRecordings.set(i, recording);
                break;
            }
        }
    }

    /**
     * Return instance of PlayerService after binding
     */
    public class PlayerBinder extends Binder {
        public PlayerService getService() {
            return PlayerService.this;
        }
    }
}
