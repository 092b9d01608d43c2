/*
 * Checks that each of TimelyTimeView's six digit views ends up holding the points of the expected
 * digit after construction and after each setTime call, letting the main looper run for a second
 * first so each morph animation has finished.
 */
package com.ralroza.timelyview;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class TimelyTimeViewTest {

    /**
     * Compares digit view i's points with the DIGITS entry for the expected digit at zero
     * tolerance, so a morph still in progress fails.
     */
    private static void assertShows(TimelyTimeView view, int... digits) {
        for (int i = 0; i < digits.length; i++) {
            assertArrayEquals("digit " + i, TimelyView.DIGITS[digits[i]],
                    view.timelyViews.get(i).points, 0);
        }
    }

    @Test
    public void showsTheDigitsOfASetTime() {
        TimelyTimeView view = new TimelyTimeView(RuntimeEnvironment.getApplication(), null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertShows(view, 0, 0, 0, 0, 0, 0);

        // 1 h 2 min 5 s, morphed from 00:00:00
        view.setTime(3725000L);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertShows(view, 0, 1, 0, 2, 0, 5);

        // 23:59:48, morphed from 01:02:05
        view.setTime("23:59:48");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertShows(view, 2, 3, 5, 9, 4, 8);
    }
}
