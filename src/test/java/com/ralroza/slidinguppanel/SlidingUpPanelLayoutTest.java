package com.ralroza.slidinguppanel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SlidingUpPanelLayoutTest {

    private static void touch(View view, int action, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 100, y, 0));
    }

    @Test
    public void theDraggedPanelOpensAndTheFadeTapReachesItsListener() {
        Context context = RuntimeEnvironment.getApplication();
        SlidingUpPanelLayout layout = new SlidingUpPanelLayout(context, null);
        layout.addView(new View(context));
        layout.addView(new View(context), new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 400));
        layout.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 200, 800);
        // The player collapses the panel from the fade listener, as RecordingsPlayer does.
        layout.setFadeOnClickListener(v -> layout.setPanelState(1));
        assertEquals(1, layout.getPanelState());
        // A tap on the main view while collapsed is no fade tap.
        touch(layout, MotionEvent.ACTION_DOWN, 100);
        touch(layout, MotionEvent.ACTION_UP, 100);
        assertEquals(1, layout.getPanelState());

        // The collapsed panel shows its top 68 px (y 732 to 800); dragging them up opens it.
        touch(layout, MotionEvent.ACTION_DOWN, 760);
        touch(layout, MotionEvent.ACTION_MOVE, 600);
        assertEquals(SlidingUpPanelLayout.STATE_DRAGGING, layout.getPanelState());
        touch(layout, MotionEvent.ACTION_MOVE, 500);
        touch(layout, MotionEvent.ACTION_UP, 500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(SlidingUpPanelLayout.STATE_EXPANDED, layout.getPanelState());
        assertEquals(400, layout.getChildAt(1).getTop());

        // A tap on the faded main view above the panel reaches the listener.
        touch(layout, MotionEvent.ACTION_DOWN, 100);
        touch(layout, MotionEvent.ACTION_UP, 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(SlidingUpPanelLayout.STATE_COLLAPSED, layout.getPanelState());
        assertEquals(732, layout.getChildAt(1).getTop());
    }
}
