/*
 * A Paint with antialiasing, bitmap filtering and dithering switched off.
 */
package com.zalrolor.gba.emulator.widget;

import android.graphics.Paint;

public class PixelPaint extends Paint {

    public PixelPaint() {
        setAntiAlias(false);
        setFilterBitmap(false);
        setDither(false);
    }


}
