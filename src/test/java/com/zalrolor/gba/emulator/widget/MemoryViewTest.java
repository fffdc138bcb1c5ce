package com.zalrolor.gba.emulator.widget;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class MemoryViewTest {
    @Test
    public void steppingBackAboveTheTopLineStopsAtAddressZero() {
        // Not laid out: 8-byte lines, and only the line at the top counts as on screen
        MemoryView view = new MemoryView(RuntimeEnvironment.getApplication());
        view.setStartOffset(8);
        view.setSelectedOffset(8);
        view.selectPrevData(); // byte 7 is above the top line, so the view moves up two lines
        view.clearSelectedOffset();
        // With no byte selected a search starts at the top line; addresses of no memory read 0
        assertEquals(0, view.search(new byte[]{0}, new AtomicBoolean()));
    }
}
