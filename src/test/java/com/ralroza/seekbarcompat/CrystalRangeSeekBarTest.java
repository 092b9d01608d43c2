package com.ralroza.seekbarcompat;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CrystalRangeSeekBarTest {

    private static void drag(View view, float fromX, float toX) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, toX, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, toX, 10, 0));
    }

    @Test
    public void aThumbDraggedIntoTheOtherStopsAtTheGap() {
        CrystalRangeSeekBar bar = new CrystalRangeSeekBar(RuntimeEnvironment.getApplication(), null);
        bar.measure(View.MeasureSpec.makeMeasureSpec(1020, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
        bar.layout(0, 0, 1020, 40);
        // The same calls as the trim dialog, for a recording of 12 s: the selection is 4 s to 8 s.
        bar.setMaxValue(12000).setMinStartValue(12000 / 3F).setMaxStartValue(12000 * 2 / 3F).setGap(3000).apply();
        float[] reported = new float[2];
        bar.setOnRangeSeekBarChangeListener((min, max) -> {
            reported[0] = min.floatValue();
            reported[1] = max.floatValue();
        });

        // The start thumb (x 343), dragged past the end thumb, stops 3 s before it.
        drag(bar, 343, 1000);
        assertEquals(5000f, bar.getSelectedMinValue().floatValue(), 0);
        assertEquals(8000f, bar.getSelectedMaxValue().floatValue(), 0);
        assertEquals(5000f, reported[0], 0);

        // Away from the other, a thumb follows the finger to the end of the bar.
        drag(bar, 677, 1010);
        drag(bar, 427, 0);
        assertEquals(0f, bar.getSelectedMinValue().floatValue(), 0);
        assertEquals(12000f, bar.getSelectedMaxValue().floatValue(), 0);

        // The end thumb, dragged to the far left, stops 3 s after the start.
        drag(bar, 1010, 0);
        assertEquals(3000f, bar.getSelectedMaxValue().floatValue(), 0);
        assertEquals(3000f, reported[1], 0);
    }
}
