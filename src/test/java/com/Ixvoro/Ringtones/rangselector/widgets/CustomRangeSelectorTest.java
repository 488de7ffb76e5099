/*
 * Robolectric tests that drive a measured and laid-out CustomRangeSelector with made-up touch
 * events sent straight to onTouchEvent. touch sends one event at a chosen x, and drag chains a
 * press, moves and a lift. Each test then reads the selected values or what the listeners got. The
 * tests cover which thumb a press grabs, the minimum stopping at the maximum, clamping past both
 * edges, and when each listener fires.
 */
package com.Ixvoro.Ringtones.rangselector.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomRangeSelectorTest {
    private CustomRangeSelector selector;

    @Before
    public void setUp() {
        // At the default density the thumbs run from x = 10 (value 0) to x = 990 (value 100),
        // 9.8 pixels per value.
        selector = new CustomRangeSelector(RuntimeEnvironment.getApplication());
        selector.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        selector.layout(0, 0, 1000, 100);
    }

    private void touch(int action, float x) {
        // Times are 0 and y is 50, the vertical middle of the 100-pixel layout, so only x varies
        // between events.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, 50, 0);
        selector.onTouchEvent(event);
        // The event goes back to MotionEvent's pool, so it must not be touched after this.
        event.recycle();
    }

    /** Presses at from, moves through each of to, and lifts at the last one. */
    private void drag(float from, float... to) {
        touch(MotionEvent.ACTION_DOWN, from);
        for (float x : to) {
            touch(MotionEvent.ACTION_MOVE, x);
        }
        // to must hold at least one position; with none, to[-1] throws
        // ArrayIndexOutOfBoundsException.
        touch(MotionEvent.ACTION_UP, to[to.length - 1]);
    }

    @Test
    public void minThumbStopsAtMaxThumb() {
        // The press at 990 grabs the maximum thumb, and 500 gives (500 - 10) / 9.8 = 50.
        drag(990, 500);
        // 900 would be (900 - 10) / 9.8 = 90.8, but the minimum stops at the maximum, 50.
        drag(10, 900);
        assertEquals(50L, selector.getSelectedMinValue());
        assertEquals(50L, selector.getSelectedMaxValue());

        // With both thumbs on one spot, dragging left moves the minimum apart again.
        drag(500, 304);
        // (304 - 10) / 9.8 = 30.
        assertEquals(30L, selector.getSelectedMinValue());
        assertEquals(50L, selector.getSelectedMaxValue());
    }

    @Test
    public void valuesStayWithinBoundsPastTheEdges() {
        // The minimum first reaches (304 - 10) / 9.8 = 30, then -500 is clamped to 0; the second
        // press at 990 still finds the untouched maximum there.
        drag(10, 304, -500);
        // 696 gives 70, and 5000 is clamped to 100.
        drag(990, 696, 5000);
        assertEquals(0L, selector.getSelectedMinValue());
        assertEquals(100L, selector.getSelectedMaxValue());
    }

    @Test
    public void listenersGetLongValuesAndFinalFiresOnUp() {
        // Object arrays keep the boxed type, so assertEquals(25L, ...) passes only if the listener
        // got a Long; an Integer 25 is not equal to it.
        Object[] changed = new Object[2];
        Object[] finals = new Object[2];
        selector.setOnRangeChangeListener((min, max) -> {
            changed[0] = min;
            changed[1] = max;
        });
        selector.setOnRangeFinalValueListener((min, max) -> {
            finals[0] = min;
            finals[1] = max;
        });

        touch(MotionEvent.ACTION_DOWN, 10);
        // (255 - 10) / 9.8 = 25 for the minimum, and the maximum keeps 100.
        touch(MotionEvent.ACTION_MOVE, 255);
        assertEquals(25L, changed[0]);
        assertEquals(100L, changed[1]);
        assertNull(finals[0]);

        touch(MotionEvent.ACTION_UP, 255);
        assertEquals(25L, finals[0]);
        assertEquals(100L, finals[1]);
    }
}
