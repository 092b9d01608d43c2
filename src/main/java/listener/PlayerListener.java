package listener;

/**
 * Told of com.ralroza.recorder.service.PlayerService's playback events, on the main thread.
 */
public interface PlayerListener {
    /** Playback started: newTrack is true for a newly prepared track, false for a resume. */
    void onPlaybackStarted(boolean newTrack);

    /** Playback was paused or the service stopped. */
    void onPlaybackStopped();

    /** The last track of the list ended and nothing repeats. */
    void onPlaybackCompleted();

    void onShuffleChanged();

    /** Once a second while playing: the position moved. */
    void onProgressUpdate();

    /** The repeat mode changed. */
    void updateRepeatIcon();
}
