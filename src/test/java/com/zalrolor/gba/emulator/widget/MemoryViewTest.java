/*
 * Checks how MemoryView moves its top address, read back through search. With no byte selected,
 * search starts at the top line, and a zero byte matches at once. The first test uses a view that
 * was never laid out; the second lays the view out with native graphics and scrolls it with a slow
 * drag.
 */
package com.zalrolor.gba.emulator.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.ViewConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class MemoryViewTest {
    @Test
    public void steppingBackAboveTheTopLineStopsAtAddressZero() {
        // Not laid out: 8-byte lines, and only the line at the top counts as on screen
        MemoryView view = new MemoryView(RuntimeEnvironment.getApplication());
        // Start and selection are both at address 8, the first byte of the second line.
        view.setStartOffset(8);
        view.setSelectedOffset(8);
        view.selectPrevData(); // byte 7 is above the top line, so the view moves up two lines
        view.clearSelectedOffset();
        // With no byte selected a search starts at the top line; addresses of no memory read 0
        assertEquals(0, view.search(new byte[]{0}, new AtomicBoolean()));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text, and so a line, has a height
    public void slowDragUpScrollsByAllItsSteps() {
        MemoryView view = new MemoryView(RuntimeEnvironment.getApplication());
        view.layout(0, 0, 300, 600);
        // Each move is half the touch slop, so no single move passes the slop on its own.
        int step = ViewConfiguration.get(RuntimeEnvironment.getApplication()).getScaledTouchSlop() / 2;
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 500, 0));
        for (int y = 500 - step; y > 100; y -= step) { // 400 px, each step under the touch slop
            view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        // the first step past the slop moves one line; the rest add up to several more
        assertTrue(view.search(new byte[]{0}, new AtomicBoolean()) > 8 * 4);
    }
}
