/*
 * Shows an image with optional smoothing. While anti-aliasing is off, a BitmapDrawable is drawn
 * with anti-aliasing, bitmap filtering and dithering disabled, so scaled pixels keep hard edges.
 * It also offers helpers that report the image's on-screen bounds, its bitmap and its intrinsic
 * size.
 */
package com.zalrolor.gba.emulator.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Size;

import androidx.appcompat.widget.AppCompatImageView;

import com.zalrolor.gba.emulator.utils.BitmapUtils;

public class AntiAliasImageView extends AppCompatImageView {
    final Paint mBitmapPaint = new PixelPaint();
    private boolean isAntiAlias = false;

    public AntiAliasImageView(Context context) {
        super(context);
    }

    public AntiAliasImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AntiAliasImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setAntiAlias(boolean isAntiAlias) {
        this.isAntiAlias = isAntiAlias;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        if (!isAntiAlias && drawable != null && drawable instanceof BitmapDrawable) {
            // The flags are set on the drawable's own paint just before each draw, so they apply
            // to whatever bitmap is set at that moment.
            Paint paint = ((BitmapDrawable) drawable).getPaint();
            paint.setAntiAlias(false);
            paint.setFilterBitmap(false);
            paint.setDither(false);
        }
        super.onDraw(canvas);
    }

    /**
     * Maps the drawable's minimum-size rectangle through the image matrix, giving where the image
     * sits in view coordinates after scaling and positioning; null when no drawable is set.
     */
    protected RectF getMatrixRectF() {
        Drawable d = getDrawable();
        if (d == null)
            return null;
        RectF content = new RectF(0, 0,
                d.getMinimumWidth(), d.getMinimumHeight());
        Matrix m = getImageMatrix();
        m.mapRect(content);
        return content;
    }

    public final Bitmap getBitmap() {
        Bitmap bitmap = null;
        Drawable drawable = getDrawable();
        if (drawable == null)
            return null;

        // A BitmapDrawable hands back its own bitmap; any other drawable is rendered through
        // BitmapUtils at the view's current width and height.
        if (drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        } else {
            bitmap = BitmapUtils.drawableToBitmap(drawable, getWidth(), getHeight());
        }
        return bitmap;
    }

    /**
     * Reports the drawable's minimum size, or 0×0 when no drawable is set, so callers need no null
     * check.
     */
    public Size getImageSize() {
        Drawable drawable = getDrawable();
        if (drawable == null)
            return new Size(0, 0);
        return new Size(drawable.getMinimumWidth(), drawable.getMinimumHeight());
    }
}
