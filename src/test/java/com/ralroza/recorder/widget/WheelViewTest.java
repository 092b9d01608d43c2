/*
 * Drives a real-sized WheelView with selectIndex calls and touch events. It checks that
 * out-of-range indices clamp, that a horizontal drag moves the selection, and that a disabled
 * wheel ignores touches. The listener records the text of each selected item, so the last report
 * can be checked against the selected position.
 */
package com.ralroza.recorder.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WheelViewTest {

    @Test
    public void reportsTheSelectedItemAndClampsABadIndex() {
        WheelView wheel = new WheelView(RuntimeEnvironment.getApplication(), null);
        // Without an exact measure and layout the view keeps zero size, and the pixel distances of
        // the drag below would mean nothing.
        wheel.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY));
        wheel.layout(0, 0, 480, 60);
        // The sleep timer's minutes, 1 to 120
        List<String> items = new ArrayList<>();
        for (int i = 1; i <= 120; i++) items.add(String.valueOf(i));
        wheel.setItems(items);
        List<String> reported = new ArrayList<>();
        wheel.setOnWheelItemSelectedListener(new WheelView.OnChangeListener() {
            @Override
            public void onItemSelected(WheelView w, int index) {
                reported.add(w.getItems().get(index));
            }

            @Override
            public void onScrollFinished(WheelView w, int index) {
            }
        });

        // With auto stop off the dialog passes indexOf("0") == -1: the first item is selected.
        wheel.selectIndex(-1);
        // Both ends clamp: -1 goes to 0, and 500, past the 120 items, goes to the last index, 119.
        assertEquals(0, wheel.getSelectedPosition());
        wheel.selectIndex(500);
        assertEquals(119, wheel.getSelectedPosition());

        // Dragging left by three items (48 px each) turns item 4 to the centre.
        wheel.selectIndex(0);
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 400, 30, 0));
        // Twelve moves of 12 px take the finger from x 400 to x 256: 144 px, or three items of 48
        // px.
        for (int step = 1; step <= 12; step++) {
            wheel.dispatchTouchEvent(MotionEvent.obtain(0, step * 100, MotionEvent.ACTION_MOVE,
                    400 - step * 12, 30, 0));
        }
        // Three items of travel from index 0 give index 3, whose text is "4".
        assertEquals(3, wheel.getSelectedPosition());
        // Only the last report is checked; how often the listener fires during the drag is not
        // asserted.
        assertEquals("4", reported.get(reported.size() - 1));

        // A disabled wheel does not turn.
        wheel.setEnabled(false);
        // The disabled view does not consume the ACTION_DOWN, so dispatchTouchEvent returns false
        // and the position stays at 3.
        assertTrue(!wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 400, 30, 0)));
        assertEquals(3, wheel.getSelectedPosition());
    }
}
