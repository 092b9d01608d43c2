package helper;

import android.os.SystemClock;

import java.util.Locale;

/**
 * The recording time. It runs from start() and stops counting while paused, so the time spent
 * paused is left out. The service starts it on its recording thread and reads it on the main
 * thread.
 */
public class Stopwatch {
    // The time of the runs before the current one, in milliseconds
    private long elapsedTime;
    // When the current run began (SystemClock.elapsedRealtime), while running
    private long runStart;
    private boolean running;

    public synchronized void start() {
        elapsedTime = 0;
        runStart = SystemClock.elapsedRealtime();
        running = true;
    }

    public synchronized void pause() {
        if (running) {
            elapsedTime += SystemClock.elapsedRealtime() - runStart;
            running = false;
        }
    }

    public synchronized void resume() {
        if (!running) {
            runStart = SystemClock.elapsedRealtime();
            running = true;
        }
    }

    public synchronized void reset() {
        elapsedTime = 0;
        running = false;
    }

    /** The time counted so far, in milliseconds. */
    public synchronized long getTime() {
        return running ? elapsedTime + SystemClock.elapsedRealtime() - runStart : elapsedTime;
    }

    /** The time as "mm:ss", or "hh:mm:ss" from one hour on. */
    @Override
    public String toString() {
        final long seconds = getTime() / 1000;
        final long hours = seconds / 3600;
        if (hours > 0)
            return String.format(Locale.US, "%02d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
