package helper;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StopwatchTest {

    @Test
    public void leavesOutTimeSpentPaused() {
        final Stopwatch stopwatch = new Stopwatch();
        stopwatch.start();
        SystemClock.sleep(65_000);
        stopwatch.pause();
        SystemClock.sleep(30_000);
        assertEquals(65_000, stopwatch.getTime());
        assertEquals("01:05", stopwatch.toString());
        stopwatch.resume();
        SystemClock.sleep(3_600_000);
        assertEquals(3_665_000, stopwatch.getElapsedTime());
        assertEquals("01:01:05", stopwatch.toString());
        stopwatch.reset();
        assertEquals("00:00", stopwatch.toString());
    }
}
