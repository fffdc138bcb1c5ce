/*
 * Everything is kept in view coordinates. imageRect is where the fitted bitmap is drawn, frame is
 * the crop rectangle inside it, and scale links view pixels to bitmap pixels. load, setCustomRatio
 * and size changes all go through resetFrame. Touch events move or resize frame within imageRect,
 * and crop maps frame back to bitmap pixels.
 */
package com.zalrolor.gba.emulator.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows an image fitted in the view with a crop frame locked to ratioX:ratioY. Dragging the frame
 * moves it; dragging its bottom-right corner resizes it.
 */
public class CropImageView extends View {

    public interface CropCallback {
        void onCropSuccess(Bitmap cropped);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF imageRect = new RectF();
    private final RectF frame = new RectF();
    /**
     * 24 dp in pixels. It is the reach around the corner that starts a resize, and the smallest
     * width a resize allows.
     */
    private final float touchSlop = 24 * getResources().getDisplayMetrics().density;
    private Bitmap bitmap;
    private float scale;
    private int ratioX = 1, ratioY = 1;
    private float lastX, lastY;
    /**
     * Chosen at touch down and kept for the whole gesture, so a drag that starts on the corner
     * keeps resizing.
     */
    private boolean resizing;

    public CropImageView(Context context) {
        super(context);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCustomRatio(int ratioX, int ratioY) {
        this.ratioX = ratioX;
        this.ratioY = ratioY;
        resetFrame();
    }

    public void load(String path) {
        bitmap = BitmapFactory.decodeFile(path);
        resetFrame();
    }

    /**
     * Cuts the frame's region out of the source image at its own resolution and hands it to the
     * callback on the calling (main) thread. Nothing happens while no image is loaded.
     */
    public void crop(CropCallback callback) {
        // scale stays 0 until resetFrame has run on a laid-out view, so a crop before layout does
        // nothing.
        if (bitmap == null || scale <= 0) {
            return;
        }
        // Undoes the fit by subtracting the image's offset in the view, dividing by scale and
        // rounding. With scale 4.5, a frame 180 px in from the image edge and 720 px wide gives
        // bitmap x 40 and width 160. The clamps keep the crop inside the bitmap.
        int x = Math.max(0, Math.round((frame.left - imageRect.left) / scale));
        int y = Math.max(0, Math.round((frame.top - imageRect.top) / scale));
        int w = Math.max(1, Math.min(Math.round(frame.width() / scale), bitmap.getWidth() - x));
        int h = Math.max(1, Math.min(Math.round(frame.height() / scale), bitmap.getHeight() - y));
        callback.onCropSuccess(Bitmap.createBitmap(bitmap, x, y, w, h));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetFrame();
    }

    /**
     * Fits the image in the view and puts the largest frame at the ratio in its middle.
     */
    private void resetFrame() {
        if (bitmap != null && getWidth() > 0 && getHeight() > 0) {
            // The smaller ratio makes the whole image fit. A 240x160 image in a 1080x1920 view
            // gets min(4.5, 12) = 4.5, so it is drawn 1080x720, 600 px from the top.
            scale = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
            float iw = bitmap.getWidth() * scale, ih = bitmap.getHeight() * scale;
            imageRect.set((getWidth() - iw) / 2, (getHeight() - ih) / 2, (getWidth() + iw) / 2, (getHeight() + ih) / 2);
            // The widest frame at the ratio that fits in the image: at 1:1, that 1080x720 image
            // gets min(1080, 720), a 720x720 frame.
            float fw = Math.min(iw, ih * ratioX / ratioY), fh = fw * ratioY / ratioX;
            frame.set(imageRect.centerX() - fw / 2, imageRect.centerY() - fh / 2,
                    imageRect.centerX() + fw / 2, imageRect.centerY() + fh / 2);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null) {
            return;
        }
        paint.setStyle(Paint.Style.FILL);
        canvas.drawBitmap(bitmap, null, imageRect, paint);
        paint.setColor(0x99000000);
        // Full-width strips go above and below the frame, then side strips only as tall as the
        // frame, so no area is darkened twice.
        canvas.drawRect(imageRect.left, imageRect.top, imageRect.right, frame.top, paint);
        canvas.drawRect(imageRect.left, frame.bottom, imageRect.right, imageRect.bottom, paint);
        canvas.drawRect(imageRect.left, frame.top, frame.left, frame.bottom, paint);
        canvas.drawRect(frame.right, frame.top, imageRect.right, frame.bottom, paint);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        canvas.drawRect(frame, paint);
        canvas.drawCircle(frame.right, frame.bottom, touchSlop / 3, paint);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            resizing = Math.abs(x - frame.right) < touchSlop && Math.abs(y - frame.bottom) < touchSlop;
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            if (resizing) {
                // The top-left corner stays put. The width follows the finger, but is at least
                // touchSlop and at most what fits before the image's right edge and, through the
                // ratio, its bottom edge. The height follows from the width, so the ratio holds.
                float fw = Math.max(touchSlop, x - frame.left);
                fw = Math.min(fw, Math.min(imageRect.right - frame.left,
                        (imageRect.bottom - frame.top) * ratioX / ratioY));
                frame.right = frame.left + fw;
                frame.bottom = frame.top + fw * ratioY / ratioX;
            } else {
                // Each delta is clamped between the room left on the near side (0 or less) and on
                // the far side (0 or more), so the frame stops at the image border.
                float dx = Math.max(imageRect.left - frame.left, Math.min(x - lastX, imageRect.right - frame.right));
                float dy = Math.max(imageRect.top - frame.top, Math.min(y - lastY, imageRect.bottom - frame.bottom));
                frame.offset(dx, dy);
            }
            invalidate();
        }
        // Updated on down as well, so the first move measures from where the finger landed.
        lastX = x;
        lastY = y;
        // Consuming every event, down included, keeps the following move events coming to this
        // view.
        return true;
    }
}
