/*
 * Plays a list of file paths through one MediaPlayer inside a bound Android service, in load order
 * or in a shuffled order, with three repeat modes. A client binds, takes the service from
 * LocalBinder, sets a PlayerCallback, loads paths, picks an entry and calls prepare. prepareAsync
 * leads to onPrepared, which takes audio focus, starts playback and begins a once-a-second
 * progress tick. Each finished track enters onCompletion, which by repeatMode stops, calls next
 * (which prepares again) or replays. currentIndex points into whichever list getPlaylist returns,
 * so switching shuffle remaps it by path.
 */
package com.ralroza.recorder.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import com.ralroza.recorder.listener.PlayerCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Player extends Service implements AudioManager.OnAudioFocusChangeListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {

    /**
     * Handed to every binding client so that in-process callers reach this service object
     * directly.
     */
    private final IBinder binder = new LocalBinder();
    private MediaPlayer mediaPlayer;
    private ArrayList<String> playlist = new ArrayList<>(); // 播放列表
    /**
     * Holds the same paths as playlist, differing only in order within each loaded batch.
     */
    private ArrayList<String> shuffledPlaylist = new ArrayList<>(); // 打乱顺序的播放列表
    private PlayerCallback callback;
    private AudioManager audioManager;
    /**
     * repeatMode 0 stops at the list end, 1 loops the list and 2 repeats one entry; the default 0
     * means no looping.
     */
    private int currentIndex, repeatMode;
    private boolean shuffle;
    /**
     * A Handler built with no Looper argument uses the constructing thread's Looper, the main
     * thread for a service, so progress ticks run there.
     */
    private Handler handler = new Handler();
    /**
     * Reposts itself every second until removed; callers remove it before posting so only one
     * chain of ticks runs.
     */
    private Runnable progressRunnable = new Runnable() { // 播放进度变化monitor
        @Override
        public void run() {
            if (callback != null) {
                callback.onProgressUpdate();
            }
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        mediaPlayer = new MediaPlayer();
        // The stream type is set before any data source, while the player is still idle.
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    }

    public void loadPlaylist(List<String> list) {
        // Appends to both lists rather than replacing them. The shuffled order is fixed here, at
        // load time, for the added entries only, so currentIndex keeps its entry.
        playlist.addAll(list);
        shuffledPlaylist.addAll(list);
        Collections.shuffle(shuffledPlaylist.subList(shuffledPlaylist.size() - list.size(), shuffledPlaylist.size()));
    }

    public void setCallback(PlayerCallback callback) {
        this.callback = callback;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // A released MediaPlayer cannot be used again; returning false means onRebind is not
        // called on a later bind.
        mediaPlayer.stop();
        mediaPlayer.release();
        return false;
    }

    /***********************************************************************************************
     * 播放前的准备
     *
     **********************************************************************************************/
    public void prepare() {
        // Reset returns the player to idle, so setDataSource is legal whether it was playing,
        // completed or in error.
        mediaPlayer.reset();
        try {
            mediaPlayer.setDataSource(getCurrentPath());
            // Returns at once; playback begins only when onPrepared fires.
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            // Any failure, including a lookup on an empty list or a bad index, is reported as a
            // playback error and the player stays idle.
            e.printStackTrace();
            if (callback != null) {
                callback.onPlaybackError();
            }
        }
    }

    public ArrayList<String> getPlaylist() {
        return shuffle ? shuffledPlaylist : playlist;
    }

    /**
     * 播放模式以及播放完成后的事件处理
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        switch (repeatMode) {
            case 0: // 不循环，播放到列表末尾停止
                // With three entries, index 2 ends playback and index 1 moves on to 2; the
                // progress stop and notice happen only when a callback is set.
                if (currentIndex == getPlaylist().size() - 1) {
                    if (callback != null) {
                        handler.removeCallbacks(progressRunnable);
                        callback.onPlaybackStopped();
                    }
                } else {
                    mp.reset();
                    next();
                }
                break;
            case 1: // 列表循环
                mp.reset();
                next();
                break;
            case 2: // 单曲循环
                // A completed MediaPlayer restarts from the beginning on start, so the same entry
                // plays again without preparing.
                start();
                break;
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        mp.reset();
        if (callback != null) {
            callback.onPlaybackError();
        }
        // False lets onCompletion go on to the next entry; repeat one would start the reset player
        // again, so there the error ends playback.
        return repeatMode != 2;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        mp.start();
        if (callback != null) {
            // Passes false here and true from start(), so the callback can tell a newly prepared
            // entry from a resume.
            callback.onPlaybackStarted(false);
            handler.removeCallbacks(progressRunnable);
            handler.post(progressRunnable);
        }
    }

    /***********************************************************************************************
     * 播放控制相关方法，上一首，下一首，随机播放等
     *
     **********************************************************************************************/
    public void selectPath(String path) { // 选择播放的文件
        // indexOf returns -1 for a missing path, and a later prepare then reports a playback
        // error.
        currentIndex = getPlaylist().indexOf(path);
    }

    public void setCurrentIndex(int position) { // 设置当前播放文件的位置
        currentIndex = position;
    }

    public int getAudioSessionId() {
        // Returns 0 when no player exists.
        return mediaPlayer == null ? 0 : mediaPlayer.getAudioSessionId();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public int getCurrentPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    public int getDuration() {
        return mediaPlayer.getDuration();
    }

    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    public void pause() {
        mediaPlayer.pause();
        if (callback != null) {
            handler.removeCallbacks(progressRunnable);
            callback.onPlaybackPaused();
        }
    }

    public void seekTo(int pos) {
        mediaPlayer.seekTo(pos);
    }

    public void start() {
        // Focus is requested on every start, including resumes after pause.
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        mediaPlayer.start();
        if (callback != null) {
            callback.onPlaybackStarted(true);
            handler.removeCallbacks(progressRunnable);
            handler.post(progressRunnable);
        }
    }

    public void previous() {
        // Wraps to the end: with four entries, index 0 goes to 3.
        currentIndex--;
        if (currentIndex < 0) {
            currentIndex = getPlaylist().size() - 1;
        }
        prepare();
    }

    public void next() {
        // Wraps to the start: with four entries, index 3 goes to 0.
        currentIndex++;
        if (currentIndex >= getPlaylist().size()) {
            currentIndex = 0;
        }
        prepare();
    }

    /***********************************************************************************************
     * Service样板代码处理
     *
     **********************************************************************************************/
    @Override
    public void onDestroy() {
        // Gives up focus and ends progress ticks before the service goes away.
        audioManager.abandonAudioFocus(this);
        if (callback != null) {
            handler.removeCallbacks(progressRunnable);
            callback.onPlaybackStopped();
        }
        // Passing true also removes any notification shown for the foreground state.
        stopForeground(true);
    }

    public void toggleShuffle() {
        setShuffle(!shuffle);
    }

    public boolean isShuffle() {
        return shuffle;
    }

    public void setShuffle(boolean shuffle) {
        // The path is read before the flag flips so the index can be found again in the other
        // list. With playlist [a,b,c], shuffled [c,a,b] and index 1 (b), turning shuffle on gives
        // index 2.
        String path = getCurrentPath();
        this.shuffle = shuffle;
        currentIndex = getPlaylist().indexOf(path);
        if (callback != null) {
            callback.onShuffleChanged();
        }
    }

    public String getCurrentPath() {
        // Throws IndexOutOfBoundsException when currentIndex is outside the current list.
        return getPlaylist().get(currentIndex);
    }

    /**
     * Cycles 0 to 1 to 2 and back to 0; any other value is left as is.
     */
    public void cycleRepeatMode() {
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

    public void setRepeatMode(int mode) {
        repeatMode = mode;
        if (callback != null) {
            callback.onRepeatModeChanged();
        }
    }

    public int getRepeatMode() {
        return repeatMode;
    }

    public String getCurrentName() { // 获取当前播放的文件名（不包括路径与后缀）
        String path = getCurrentPath();
        // Keeps the text between the last "/" and the last "." after it, or the end. For example,
        // "/sdcard/rec/a.b.mp3" gives "a.b".
        return TextUtils.isEmpty(path) ? "" : path.substring(path.lastIndexOf("/") + 1,
                path.lastIndexOf(".") > path.lastIndexOf("/") ? path.lastIndexOf(".") : path.length());
    }

    /**
     * Lets a client stop or restart progress ticks without changing playback.
     */
    public void setProgressUpdates(boolean start) {
        handler.removeCallbacks(progressRunnable);
        if (start) {
            handler.post(progressRunnable);
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Focus loss codes are zero or below and gains are positive, so any loss pauses; playback
        // does not resume when focus returns.
        if (focusChange <= 0) {
            if (isPlaying()) pause();
        }
    }

    public class LocalBinder extends Binder {
        public Player getService() {
            return Player.this;
        }
    }
}
