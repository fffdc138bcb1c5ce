/*
 * Checks two widgets under Robolectric. AlphaVisibleImageView's checkerboard cell size comes from
 * android:dashWidth. FloatingMagnetView must keep its y both after refreshLocation and after being
 * let go with auto-align on.
 */
package com.zalrolor.gba.emulator.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the grid is painted
    public void checkerboardCellIsTheDashWidthInPixels() {
        AlphaVisibleImageView view = new AlphaVisibleImageView(context,
                Robolectric.buildAttributeSet().addAttribute(android.R.attr.dashWidth, "4dp").build());
        // An 8 by 1 view holds exactly one white cell and one grey cell.
        view.layout(0, 0, 8, 1);
        Bitmap bitmap = Bitmap.createBitmap(8, 1, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        assertEquals(0xFFFFFFFF, bitmap.getPixel(3, 0)); // mdpi: 4 white pixels, then grey
        assertEquals(0xFFCCCCCC, bitmap.getPixel(4, 0));
    }

    @Test
    public void refreshAndAutoAlignKeepTheViewWhereItWasDraggedTo() {
        FloatingMagnetView view = new FloatingMagnetView(context);
        view.updateLocation(100, 200); // dragged there: y is 200 less the status bar
        float y = view.getY();
        // refreshLocation must leave y where the drag put it.
        view.refreshLocation();
        assertEquals(y, view.getY(), 0f);
        view.setAutoAlign(true);
        long now = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100, 200, 0)); // let go
        // One second of main-looper time lets the bounce finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // it bounces to the left edge
        assertEquals(0f, view.getX(), 0f);
        assertEquals(y, view.getY(), 0f);
    }
}
