/*
 * Displays a drawable under a matrix that setImageScale builds as a pure scale about the top-left
 * corner, to which drags and flings then add translations. Touches all go to one GestureDetector.
 * Scroll and fling both end in onTransformImage, which clamps the image so that it never uncovers
 * the view's left or top edge and, when larger than the view, never uncovers the right or bottom
 * edge. Any real move shows the scroll bars and rearms a timer that hides them one second later. A
 * tapped or set tile (8 image pixels square, scaled) is outlined in onDraw, which reads the same
 * matrix to place that outline and the bars.
 */
package com.zalrolor.gba.emulator.widget;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Size;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.OverScroller;

import androidx.annotation.Nullable;

import com.caltedex.tools.top.component.utils.DimensionUtils;

import java.util.Timer;
import java.util.TimerTask;

public class BgImageView extends AntiAliasImageView {
    private final GestureDetector mMoveGestureDetector;
    /**
     * Holds the scale from setImageScale plus every translation added by onTransformImage;
     * getScale and getOffsetX/Y read their values back from it.
     */
    private Matrix mScaleMatrix = new Matrix();
    /**
     * Requested scale, stored even while there is no drawable so that setImageDrawable and
     * resetTransform can apply it later.
     */
    private float mScale = 1.0f;
    /**
     * Intrinsic size of the last drawable; starting at 0x0 makes the first drawable with a real
     * size count as a change.
     */
    private Size mImageSizeCache = new Size(0, 0);
    /**
     * Selected tile as (column, row) in tile units; null means no outline is drawn.
     */
    private Point mSelectedPoint = null;

    private final Paint mSamplePaint;
    private final Paint mSampleDashPaint;
    private final Paint mScrollPaint;
    private final Paint mScrollTrackPaint;
    private boolean showScrollBar = true;
    private final OverScroller scroller;
    /**
     * Last scroller position the fling animator has consumed, so that absolute scroller positions
     * become per-frame deltas.
     */
    private int mFlingStartX, mFlingStartY;
    private ValueAnimator translationAnimation;

    private float mScrollBarWidth;
    private float mMinThumbLength;

    private View.OnClickListener onClickListener;

    public BgImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setScaleType(ImageView.ScaleType.MATRIX);
        scroller = new OverScroller(context);

        mMoveGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(@Nullable MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // GestureDetector reports the previous position minus the current one, so the sign
                // is flipped to move the image with the finger: a finger moving 10 px right gives
                // distanceX = -10 and a shift of +10.
                onTransformImage(-distanceX, -distanceY);
                return true;
            }

            @Override
            public boolean onFling(@Nullable MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // The fling starts at the finger's position in the view, with scroller bounds from
                // 0 to the scaled image width and height and an overscroll equal to those sizes.
                mFlingStartX = (int) e2.getX();
                mFlingStartY = (int) e2.getY();
                RectF matrixRectF = getMatrixRectF();
                if (matrixRectF == null) return false;

                int startX = mFlingStartX;
                int startY = mFlingStartY;
                int velX = Math.round(velocityX);
                int velY = Math.round(velocityY);
                int maxX = Math.round(matrixRectF.width());
                int maxY = Math.round(matrixRectF.height());
                int minX = 0, minY = 0;
                // When the start sits exactly at both maxima the scroller is not restarted, and
                // the animator below only polls whatever state it already has.
                if (startX != maxX || startY != maxY) {
                    scroller.fling(startX, startY, velX, velY, minX, maxX, minY, maxY, maxX, maxY);
                }
                // Ending a fling animation that is still running keeps two update listeners from
                // moving the image at the same time.
                if (null != translationAnimation && translationAnimation.isStarted()) {
                    translationAnimation.end();
                }
                // The animated value itself is unused; the animator only supplies frames for 500
                // ms, so any motion the scroller would produce after that is not applied.
                translationAnimation = ObjectAnimator.ofFloat(0, 1);
                translationAnimation.setDuration(500);
                translationAnimation.addUpdateListener(animation -> {
                    if (scroller.computeScrollOffset()) {
                        int newX = scroller.getCurrX();
                        // Example: if the previous position was 120 and the scroller now reports
                        // 140, dx is 20 and 140 becomes the base for the next frame.
                        int dx = newX - mFlingStartX;
                        mFlingStartX = newX;

                        int newY = scroller.getCurrY();
                        int dy = newY - mFlingStartY;
                        mFlingStartY = newY;
                        if (dx != 0 || dy != 0)
                            onTransformImage(dx, dy);
                    }
                });
                translationAnimation.start();
                return super.onFling(e1, e2, velocityX, velocityY);
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                BgImageView.this.onSingleTapConfirmed(e);
                return true;
            }

            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event makes onTouchEvent return true, so the view keeps
                // receiving the rest of the gesture and scroll, fling and tap can be detected.
                return true;
            }

        });


        // Two strokes of equal width are drawn over the same tile rectangle: a solid translucent
        // red one and, on top of it, a dotted orange one with 1 px on and 10 px off.
        mSamplePaint = new PixelPaint();
        mSamplePaint.setColor(0xccff0000);
        mSamplePaint.setStyle(Paint.Style.STROKE);
        mSamplePaint.setStrokeWidth(DimensionUtils.dp2pxF(context, 2f));

        mSampleDashPaint = new PixelPaint();
        mSampleDashPaint.setColor(0xccff7200);
        mSampleDashPaint.setStyle(Paint.Style.STROKE);
        mSampleDashPaint.setStrokeWidth(DimensionUtils.dp2pxF(context, 2f));
        mSampleDashPaint.setPathEffect(new DashPathEffect(new float[]{1f, 10f}, 0));

        // 滚动条
        mScrollPaint = new Paint();
        mScrollPaint.setColor(0x99FFFFFF);
        mScrollPaint.setStyle(Paint.Style.FILL);

        mScrollTrackPaint = new Paint();
        mScrollTrackPaint.setColor(0x66000000);
        mScrollTrackPaint.setStyle(Paint.Style.FILL);

        // Scroll bars are 5 dp thick, and a thumb is never shorter than 30 dp, even on very long
        // images.
        mScrollBarWidth = DimensionUtils.dp2pxF(context, 5f);
        mMinThumbLength = DimensionUtils.dp2pxF(context, 30f);
    }

    public BgImageView(Context context) {
        this(context, null);
    }

    public BgImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The superclass handler is never called, so platform click handling does not run; taps
        // reach the listener only through onSingleTapConfirmed.
        return mMoveGestureDetector.onTouchEvent(event);
    }

    private void onSingleTapConfirmed(MotionEvent e) {
        // The tile is stored and redrawn before the listener runs, so the listener can already
        // read it through getSelectedPoint.
        mSelectedPoint = getTilePoint(e);
        invalidate();
        if (onClickListener != null) {
            onClickListener.onClick(this);
        }
    }

    /**
     * Keeps the listener in this class; the View's own click mechanism is bypassed because
     * onTouchEvent does not call super.
     */
    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    /**
     * The new left edge is rect.left + distanceX, clamped to [minX, 0]. Example: a 1080 px view
     * showing a 1600 px wide image gives minX = -520; with left at -500 and distanceX -40, the
     * target -540 clamps to -520, so the real shift is -20. For an image narrower than the view,
     * minX stays 0 and the left edge is pinned at 0.
     */
    private void onTransformImage(float distanceX, float distanceY) {
        if (getDrawable() == null) return;
        RectF rect = getMatrixRectF();
        if (rect == null) return;
        int viewWidth = getWidth();
        int viewHeight = getHeight();

        // position
        float width = rect.width();
        float height = rect.height();
        float minX = 0f, minY = 0f;
        if (width >= viewWidth) {
            minX = viewWidth - width;
        }
        if (height >= viewHeight) {
            minY = viewHeight - height;
        }

        // scroll
        float scrollX = rect.left + distanceX;
        float scrollY = rect.top + distanceY;
        if (scrollX < minX) {
            scrollX = minX;
        }
        if (scrollX > 0f) {
            scrollX = 0f;
        }
        if (scrollY < minY) {
            scrollY = minY;
        }
        if (scrollY > 0f) {
            scrollY = 0f;
        }

        // offset
        float offsetX = scrollX - rect.left;
        float offsetY = scrollY - rect.top;
        // Only an actual shift shows the bars and restarts their hide timer, so dragging against
        // an edge does not keep them visible.
        if (offsetX != 0f || offsetY != 0f) {
            showScrollBar = true;
            autoHideScrollBar();
            // postTranslate adds the shift to the translation that is already there instead of
            // replacing it.
            mScaleMatrix.postTranslate(scrollX - rect.left, scrollY - rect.top);
            setImageMatrix(mScaleMatrix);
        }
    }

    /**
     * A new matrix replaces the old one, so any pan is discarded and the image's top-left returns
     * to the view's top-left at the new scale.
     */
    public void setImageScale(float scale) {
        mScale = scale;
        if (getDrawable() == null) return;
        showScrollBar = true;
        autoHideScrollBar();
        mScaleMatrix = new Matrix();
        mScaleMatrix.postScale(scale, scale, 0, 0);
        setImageMatrix(mScaleMatrix);
    }

    /**
     * Returns to the unpanned state at the last requested scale with no tile selected.
     */
    public void resetTransform() {
        clearSelectedPoint();
        setImageScale(mScale);
    }

    public void clearSelectedPoint() {
        mSelectedPoint = null;
    }

    @Override
    public void setImageDrawable(@Nullable Drawable drawable) {
        // The superclass runs first so that getDrawable returns the new drawable by the time the
        // scale is reapplied.
        super.setImageDrawable(drawable);
        if (drawable == null) return;
        Size imageSize = new Size(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        // A drawable of the same size, such as a fresh frame of the same image, keeps the current
        // pan and selection; only a change of size resets them.
        if (mImageSizeCache.equals(imageSize)) return;
        mSelectedPoint = null;
        mImageSizeCache = imageSize;
        setImageScale(mScale);
    }

    /**
     * Scaling is always uniform here, so the x scale also stands for the y scale.
     */
    public float getScale() {
        float[] values = new float[9];
        mScaleMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    public float getOffsetX() {
        float[] values = new float[9];
        mScaleMatrix.getValues(values);
        return values[Matrix.MTRANS_X];
    }

    public float getOffsetY() {
        float[] values = new float[9];
        mScaleMatrix.getValues(values);
        return values[Matrix.MTRANS_Y];
    }

    /**
     * Converts a touch to tile units. Example: at scale 3 a tile is 24 px; a tap at x = 100 with
     * the image's left edge at -44 lies 144 px into the image, which is column 6.
     */
    private Point getTilePoint(MotionEvent event) {
        RectF rect = getMatrixRectF();
        if (rect == null) return new Point(0, 0);
        float scale = getScale();
        float tileSize = 8 * scale;
        int imageX = (int) (event.getX() - rect.left);
        int imageY = (int) (event.getY() - rect.top);
        return new Point((int) (imageX / tileSize), (int) (imageY / tileSize));
    }

    public void setSelectedPoint(int tileX, int tileY) {
        mSelectedPoint = new Point(tileX, tileY);
        invalidate();
    }

    public Point getSelectedPoint() {
        return mSelectedPoint;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The image is drawn first so that the tile outline and scroll bars sit on top of it.
        super.onDraw(canvas);
        RectF rect = getMatrixRectF();
        if (rect == null) {
            return;
        }
        if (this.mSelectedPoint != null) {
            // sample
            float scale = getScale();
            // calcSampleRect may also pull mSelectedPoint back inside the image.
            RectF sampleRect = calcSampleRect(rect, scale);
            canvas.drawRect(sampleRect, mSamplePaint);
            canvas.drawRect(sampleRect, mSampleDashPaint);
        }
        if (showScrollBar) {
            int viewWidth = getWidth();
            int viewHeight = getHeight();
            drawHorizontalScrollBar(canvas, rect, viewWidth, viewHeight);
            drawVerticalScrollBar(canvas, rect, viewWidth, viewHeight);
        }
    }

    /**
     * Example: a 1000 px view and a 2500 px image give a thumb of 1000*1000/2500 = 400 px; an
     * offset of -750 out of a 1500 px range puts the thumb at 0.5 * (1000 - 400) = 300.
     */
    private void drawHorizontalScrollBar(Canvas canvas, RectF rect, int viewWidth, int viewHeight) {
        float imageWidth = rect.width();
        // 检查是否需要滚动条（图片宽度是否大于视图宽度）
        if (imageWidth <= viewWidth) {
            return;
        }

        // 计算滚动条滑块宽度（项目可见区域比例）
        float thumbLength = Math.max((viewWidth * viewWidth) / imageWidth, mMinThumbLength);

        // 计算滚动条位置（基于当前偏移量占总可滚动范围的比例）
        float maxOffsetX = imageWidth - viewWidth;
        float thumbX = (-getOffsetX() / maxOffsetX) * (viewWidth - thumbLength);

        // 绘制滚动条轨道
        canvas.drawRect(0, viewHeight - this.mScrollBarWidth, viewWidth, viewHeight, mScrollTrackPaint);

        // 绘制滚动条滑块
        canvas.drawRoundRect(
                thumbX,
                viewHeight - this.mScrollBarWidth,
                thumbX + thumbLength,
                viewHeight,
                this.mScrollBarWidth, this.mScrollBarWidth,
                mScrollPaint
        );
    }

    /**
     * Same computation as the horizontal bar on the y axis, with the track along the right edge of
     * the view.
     */
    private void drawVerticalScrollBar(Canvas canvas, RectF rect, int viewWidth, int viewHeight) {
        float imageHeight = rect.height();
        // 检查是否需要滚动条（图片高度是否大于视图高度）
        if (imageHeight <= viewHeight) {
            return;
        }

        // 计算滚动条滑块高度（项目可见区域比例）
        float thumbSize = Math.max((viewHeight * viewHeight) / imageHeight, mMinThumbLength);

        // 计算滚动条位置（基于当前偏移量占总可滚动范围的比例）
        float maxOffsetY = imageHeight - viewHeight;
        float thumbY = (-getOffsetY() / maxOffsetY) * (viewHeight - thumbSize);

        // 绘制滚动条轨道
        canvas.drawRect(viewWidth - this.mScrollBarWidth, 0, viewWidth, viewHeight, mScrollTrackPaint);

        // 绘制滚动条滑块
        canvas.drawRoundRect(
                viewWidth - this.mScrollBarWidth,
                thumbY,
                viewWidth,
                thumbY + thumbSize,
                this.mScrollBarWidth, this.mScrollBarWidth,
                mScrollPaint
        );
    }


    /**
     * Only the latest timer is kept, so that the next call can cancel it.
     */
    private Timer autoHideScrollBarTimer;

    /**
     * TimerTask runs off the UI thread, so the flag change and redraw are posted back to it. Each
     * call cancels the previous timer, so the bars hide 1000 ms after the last move; a timer that
     * has fired cancels itself, so its thread ends.
     */
    private void autoHideScrollBar() {
        // Callers set showScrollBar to true just before calling, so in practice the timer is
        // always rearmed.
        if (!showScrollBar) {
            return;
        }
        if (null != autoHideScrollBarTimer) {
            autoHideScrollBarTimer.cancel();
        }
        Timer timer = autoHideScrollBarTimer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                post(() -> {
                    showScrollBar = false;
                    invalidate();
                });
            }
        }, 1000);
    }

    /**
     * Works in image-relative coordinates first. Example: at scale 3, a 240 px wide image has 10
     * columns; column 12 spans 288 to 312, so it is shifted by -72 to start at 216, and the
     * selection is rewritten to column 9. The rectangle is then moved by the image's on-screen
     * left and top.
     */
    private RectF calcSampleRect(RectF imageRect, float scale) {
        float tileSize = 8f * scale;
        final float sampleSize = tileSize;
        float sampleX = tileSize * mSelectedPoint.x;
        float sampleY = tileSize * mSelectedPoint.y;
        RectF sampleRect = new RectF(sampleX, sampleY, sampleX + sampleSize, sampleY + sampleSize);
        if (sampleRect.right > imageRect.width()) {
            sampleRect.offset(imageRect.width() - sampleRect.right, 0f);
            mSelectedPoint.x = (int) (sampleRect.left / tileSize);
        }
        if (sampleRect.bottom > imageRect.height()) {
            sampleRect.offset(0f, imageRect.height() - sampleRect.bottom);
            mSelectedPoint.y = (int) (sampleRect.top / tileSize);
        }
        sampleRect.offset(imageRect.left, imageRect.top);
        return sampleRect;
    }

}
