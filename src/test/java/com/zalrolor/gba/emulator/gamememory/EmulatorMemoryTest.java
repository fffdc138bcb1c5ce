/*
 * Checks that a write through the EmulatorMemory singleton reaches the core running behind a
 * GLRetroView and can be found again by search. The view is built over a blank 0x200-byte game.
 * The test writes two bytes at the address of the first mode-3 pixel and waits for the view's GL
 * thread. It then reads the first screenshot pixel and searches memory for the same bytes.
 */
package com.zalrolor.gba.emulator.gamememory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.swordfish.libretrodroid.GLRetroView;
import com.swordfish.libretrodroid.GLRetroViewData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class EmulatorMemoryTest {
    @Test
    public void byteWrittenShowsInRunningCoreAndIsFound() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        GLRetroViewData data = new GLRetroViewData(context);
        data.setGameFileBytes(new byte[0x200]);
        GLRetroView retroView = new GLRetroView(context, data);

        // First mode-3 pixel, pure red in BGR555.
        EmulatorMemory.getInstance().write(0x06000000, new int[]{0x1f, 0x00});
        CountDownLatch onGLThread = new CountDownLatch(1);
        // The latch opens only when the GL thread runs this queued task, so the test waits for
        // that thread before taking the screenshot.
        retroView.queueEvent(onGLThread::countDown);
        assertTrue(onGLThread.await(5, TimeUnit.SECONDS));

        byte[] pixels = retroView.screenshot().getPixels();
        // The screenshot is RGB565 with the low byte first, so red 0x1f in BGR555 shows as 0xf800.
        assertEquals(0xf800, (pixels[0] & 0xff) | (pixels[1] & 0xff) << 8);
        // Searching from 0 with an unset cancel flag must stop at the write address.
        assertEquals(0x06000000, EmulatorMemory.getInstance().search(new byte[]{0x1f, 0x00}, 0, new AtomicBoolean()));
    }
}
