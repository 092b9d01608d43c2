package com.ralroza.recorder.listener;

/**
 * Told of com.ralroza.recorder.service.Player's playback events.
 */
public interface PlayerCallback {
    /** Once a second while playing. */
    void onProgressUpdate();

    /** The last entry ended with no repeat, or the service stopped. */
    void onPlaybackStopped();

    void onPlaybackError();

    /** Playback started: resumed is true for start(), false for a newly prepared entry. */
    void onPlaybackStarted(boolean resumed);

    void onPlaybackPaused();

    void onShuffleChanged();

    void onRepeatModeChanged();
}
