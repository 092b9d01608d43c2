package listener;

/**
 * Told of com.ralroza.recorder.service.RecorderService's recording events, on the main thread.
 */
public interface RecorderListener {
    void onRecordingStarted();

    /** While recording, once a second: the recorded time in milliseconds, pauses left out. */
    void onTimeUpdate(long elapsedMillis);

    void onRecordingPaused();

    /** The recording stopped with an error; msgResId is the string that tells it. */
    void onError(int msgResId);

    void onRecordingResumed();

    /** The recording ended: saved, or discarded (reset or error). */
    void onRecordingStopped(boolean saved);
}
