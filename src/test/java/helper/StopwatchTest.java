package helper;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StopwatchTest {

    /** The timer text of the notification and the floating widget: mm:ss, then hh:mm:ss. */
    @Test
    public void textShowsHoursFromOneHourOn() {
        final Stopwatch stopwatch = new Stopwatch();
        stopwatch.start();
        SystemClock.sleep(65_000);
        assertEquals("01:05", stopwatch.toString());
        SystemClock.sleep(3_600_000);
        assertEquals("01:01:05", stopwatch.toString());
    }
}
