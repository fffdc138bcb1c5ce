/*
 * Each test drives one helper under Robolectric. LightSensor and TiltSensor are registered stopped
 * on a screen that is then destroyed, and FloatWindowManager is moved between two activities.
 * LoopTimer is cancelled, SpUtils stores a null string, and BitmapUtils scales a drawable.
 */
package com.zalrolor.gba.emulator.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.SensorManager;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** Rules of the helpers here that the screen tests don't reach. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    @Test
    public void sensorsMadeStoppedOnACreatedScreenRegisterNothing() {
        ActivityController<AppCompatActivity> screen = Robolectric.buildActivity(AppCompatActivity.class).create();
        // Both are registered with false, and after destroy the sensor manager must hold no
        // listeners.
        LightSensor.register(screen.get(), false, level -> { });
        TiltSensor.register(screen.get(), false);
        screen.destroy();
        // Robolectric's shadow lists every registered sensor listener, so any left behind would
        // show here.
        assertTrue(shadowOf((SensorManager) screen.get().getSystemService(Context.SENSOR_SERVICE)).getListeners().isEmpty());
    }

    @Test
    public void floatWindowRemovedAndAddedOnAnotherScreenIsShownThere() {
        Activity first = Robolectric.buildActivity(Activity.class).setup().get();
        Activity second = Robolectric.buildActivity(Activity.class).setup().get();
        FloatWindowManager window = new FloatWindowManager(first);
        window.attach(first);
        window.setContentView(new View(first));
        window.add();
        // The window leaves the first screen and is added again to the second with a new view. It
        // must end up in the second screen's content frame.
        window.detach(first);
        window.remove();
        window.attach(second);
        window.setContentView(new View(second));
        window.add();
        assertSame(second.findViewById(android.R.id.content), window.getFloatingView().getParent());
    }

    @Test
    public void cancelledLoopIsNotRunning() {
        LoopTimer timer = new LoopTimer();
        // The loop is cancelled right after it starts, so isRunning must already be false.
        timer.loop(-1, 0, 10, () -> { });
        timer.cancel();
        assertFalse(timer.isRunning());
    }

    @Test
    public void cachedPreferencesTakeNullStrings() {
        SpUtils prefs = SpUtils.getInstance("nulls", true);
        assertNull(prefs.getString("absent", null));
        // Writing null over a stored value must read back as null, not as the earlier v.
        assertNull(prefs.putString("k", "v").putString("k", null).getString("k", null));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void colorDrawableZooms() {
        // A ColorDrawable has no size of its own, so the result takes the given 50 by 20.
        Bitmap zoomed = BitmapUtils.zoomDrawable(new ColorDrawable(Color.RED), 50, 20);
        assertEquals(50, zoomed.getWidth());
        assertEquals(20, zoomed.getHeight());
    }
}
