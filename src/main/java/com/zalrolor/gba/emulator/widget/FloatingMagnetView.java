/*
 * Wraps a content view in a FrameLayout that the user can drag around the real display area.
 * Children still get taps, but once a touch moves past the touch slop on both axes the drag is
 * intercepted, and the view moves itself with setX and setY. Raw screen positions are converted by
 * subtracting the status bar height: on x in landscape, unless immersive mode is on, and on y
 * otherwise. Each position change is clamped to the display and reported to the move-finished
 * listener 50 ms after the last change. With autoAlign set, lifting the finger snaps the view to
 * the nearer side with a bounce.
 */
package com.zalrolor.gba.emulator.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.RectF;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.BounceInterpolator;
import android.widget.FrameLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.caltedex.tools.top.component.utils.StatusBarUtils;
import com.zalrolor.gba.emulator.base.BaseActivity;
import com.zalrolor.gba.emulator.settings.AppSettings;

/**
 * 悬浮的View
 */
public class FloatingMagnetView extends FrameLayout {


    /**
     * Receives only ACTION_OUTSIDE events.
     */
    private FloatListener mFloatListener;
    private final int mTouchSlop;
    private Runnable mOnAttachedToWindowListener;
    private Runnable mOnDetachedFromWindowListener;
    private boolean moveAble = true;
    /**
     * Latest raw screen position of the finger, updated on every handled touch event; autoAlign
     * reads rawX to pick a side.
     */
    private float rawX;
    private float rawY;
    /**
     * Finger position inside this view at the down event, recorded during interception;
     * subtracting it from the raw position keeps the grab point under the finger.
     */
    private float downX;
    private float downY;
    /**
     * Integer copies of the down position, used only for the touch-slop test.
     */
    int interceptX = 0, interceptY = 0;
    @Nullable
    private OnAutoAlignListener onAutoAlignListener;
    @Nullable
    private OnMoveFinishedListener onMoveFinishedListener;
    private boolean autoAlign = false;
    /**
     * The pending move-finished report; it is replaced on every move, so only the last one runs.
     */
    private Runnable updateLocationFinishRunnable = null;

    public FloatingMagnetView(@NonNull Context context) {
        super(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
    }

    public void setContentView(View view) {
        // A view can belong to only one parent, and addView throws if it already has one, so the
        // view is detached from its old parent first.
        if (view.getParent() != null && view.getParent() instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view.getParent();
            viewGroup.removeView(view);
        }
        addView(view);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With moving disabled, a gesture that began over the excluded child is left alone. The
        // method returns false in every case.
        if (!moveAble && isInNotInterceptChildView(event)) {
            return false;
        }
        rawX = event.getRawX();
        rawY = event.getRawY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // Orientation is refreshed at each down, so a drag uses the axis of the status bar
                // offset that is current at that moment.
                updateScreenOrientation();
                actionDown(event);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                actionMove(event);
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                // Clearing the cache at the end of a gesture makes the next gesture test the
                // excluded region again.
                clearIsInNotInterceptChildViewCache();
                actionUp(event);
                break;
            }
            case MotionEvent.ACTION_OUTSIDE: {
                actionOutSide(event);
                break;
            }
        }
        return false;
    }

    public void clearIsInNotInterceptChildViewCache() {
        cacheIsInNotInterceptChildView = null;
    }

    /**
     * Null means the region has not been tested during this gesture; it also stays null when no
     * excluded child is set, which reads as false.
     */
    private Boolean cacheIsInNotInterceptChildView = null;

    private boolean isInNotInterceptChildView(MotionEvent event) {
        if (null == cacheIsInNotInterceptChildView) {
            float x = event.getRawX();
            float y = event.getRawY();
            if (null != notInterceptChildView) {
                int[] location = new int[2];
                int height = notInterceptChildView.getMeasuredHeight();
                int width = notInterceptChildView.getMeasuredWidth();
                notInterceptChildView.getLocationOnScreen(location);
                // The child's bounds on screen come from its location and measured size and are
                // compared with raw screen coordinates.
                RectF rectF = new RectF(location[0], location[1], location[0] + width, location[1] + height);
                cacheIsInNotInterceptChildView = rectF.contains(x, y);
            }
        }
        return cacheIsInNotInterceptChildView != null && cacheIsInNotInterceptChildView;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!moveAble && isInNotInterceptChildView(event)) {
            return false;
        }
        boolean intercept = false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                interceptX = (int) event.getX();
                interceptY = (int) event.getY();
                downX = event.getX();
                downY = event.getY();
                updateScreenOrientation();
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // Both axes must pass the slop. With a slop of 8, a move of 20 px across and 3 px
                // down is not intercepted.
                if (Math.abs(event.getX() - interceptX) > mTouchSlop &&
                        Math.abs(event.getY() - interceptY) > mTouchSlop) {
                    intercept = true;
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                clearIsInNotInterceptChildViewCache();
                break;
            }
        }
        return intercept;
    }

    /**
     * Created on the thread that constructs the view; it runs the delayed move-finished reports.
     */
    private final Handler mHandler = new Handler();

    private void actionDown(MotionEvent event) {
    }

    @CallSuper
    @Override
    @MainThread
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Dropping queued reports keeps the move-finished listener from being called after the
        // view leaves the window.
        mHandler.removeCallbacksAndMessages(null);
        if (mOnDetachedFromWindowListener != null) {
            mOnDetachedFromWindowListener.run();
        }
    }

    @CallSuper
    @Override
    @MainThread
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mOnAttachedToWindowListener != null) {
            mOnAttachedToWindowListener.run();
        }
    }

    public void setOnDetachedFromWindowListener(Runnable onDetachedFromWindowListener) {
        mOnDetachedFromWindowListener = onDetachedFromWindowListener;
    }

    public void setOnAttachedToWindowListener(Runnable onAttachedToWindowListener) {
        mOnAttachedToWindowListener = onAttachedToWindowListener;
    }

    /**
     * Decides which axis takes the status bar offset; it is refreshed only at down events.
     */
    private boolean isLandscape = false;

    private void actionOutSide(MotionEvent event) {
        if (mFloatListener != null) {
            mFloatListener.actionOutSide(event);
        }
    }

    private void actionUp(MotionEvent event) {
        if (autoAlign) {
            autoAlign();
        }
    }

    public interface FloatListener {
        void actionOutSide(MotionEvent event);
    }

    private void actionMove(MotionEvent event) {
        // Example: grabbing the view 20 px from its left edge with the finger at raw x 500 asks
        // for a screen x of 480.
        float locationX = this.rawX - downX;
        float locationY = this.rawY - downY;
        updateLocation(locationX, locationY);
    }

    public void refreshLocation() {
        // getX/getY already have the status bar offset taken off, so it is added back first:
        // updateLocation takes screen positions and takes the offset off again.
        int statusBarHeight = StatusBarUtils.getVisibleStatusBarHeight(getContext());
        float x = getX() + (isLandscape && !AppSettings.INSTANCE.isImmersive() ? statusBarHeight : 0);
        float y = getY() + (isLandscape ? 0 : statusBarHeight);
        // Snaps to the nearer side without animation. Example: with 1000 px of usable width, an x
        // of 500 or less goes to 0 and anything larger goes to 1000.
        if (autoAlign) {
            // 自动对齐屏幕左右
            float width = getRealMetrics().widthPixels - getMeasuredWidth();
            if (x <= width / 2f) {
                x = 0;
            } else {
                x = width;
            }
        }
        updateLocation(x, y);
    }

    /**
     * Takes screen positions; -1 on either axis leaves that axis unchanged. Example: in portrait
     * with a 60 px status bar, y = 300 gives setY(240). The Y value is capped only from above
     * before the offset, and Math.max keeps both results at 0 or more.
     */
    public void updateLocation(float x, float y) {
        int statusBarHeight = StatusBarUtils.getVisibleStatusBarHeight(getContext());
        if (x != -1) {
            int maxX = getMaxPosX();
            if (x < 0) {
                x = 0;
            }
            if (x > maxX) {
                x = maxX;
            }
            // In immersive landscape mode there is no status bar inset on x, so no offset is taken
            // off.
            if (isLandscape && AppSettings.INSTANCE.isImmersive()) {
                statusBarHeight = 0;
            }
            setX(Math.max(0, x - (isLandscape ? statusBarHeight : 0)));
        }
        if (y != -1) {
            int maxY = getMaxPosY();
            if (y > maxY) {
                y = maxY;
            }
            setY(Math.max(0, y - (isLandscape ? 0 : statusBarHeight)));
        }
        if (x != -1 || y != -1) {
            if (null != updateLocationFinishRunnable) {
                mHandler.removeCallbacks(updateLocationFinishRunnable);
            }
            // Replacing any pending runnable collapses a burst of moves into one report, sent 50
            // ms after the last one, with the view's own x and y.
            updateLocationFinishRunnable = () -> {
                if (null != onMoveFinishedListener) {
                    onMoveFinishedListener.onMoveFinished(getX(), getY());
                }
            };
            mHandler.postDelayed(updateLocationFinishRunnable, 50);
        }
    }

    /**
     * Widest x that keeps the whole view on the display; it can be negative if the view is wider
     * than the display.
     */
    public int getMaxPosX() {
        return getRealMetrics().widthPixels - getMeasuredWidth();
    }

    /**
     * The navigation bar and status bar heights are subtracted from the display height, so the
     * view stays clear of both.
     */
    public int getMaxPosY() {
        int navigationBarHeight = StatusBarUtils.getNavigationBarHeight(getContext());
        int statusBarHeight = StatusBarUtils.getVisibleStatusBarHeight(getContext());
        return getRealMetrics().heightPixels - getMeasuredHeight() - navigationBarHeight - statusBarHeight;
    }

    /**
     * Uses the activity's own orientation flag when available; otherwise treats a display wider
     * than it is tall as landscape.
     */
    private void updateScreenOrientation() {
        Context context = getContext();
        if (context instanceof BaseActivity) {
            isLandscape = ((BaseActivity) context).isLandscape();
        } else {
            DisplayMetrics metrics = getRealMetrics();
            isLandscape = metrics.widthPixels > metrics.heightPixels;
        }
    }

    public void setAutoAlign(boolean autoAlign) {
        this.autoAlign = autoAlign;
    }

    /**
     * The side is chosen from the finger's last raw x, not from the view's position, compared with
     * half the usable width.
     */
    private void autoAlign() {
        float oldX = getX();
        int width = getRealMetrics().widthPixels - getMeasuredWidth();
        if (rawX <= width / 2f) {
            updateLocation(0, -1);
        } else {
            updateLocation(width, -1);
        }
        if (null != onAutoAlignListener) {
            onAutoAlignListener.onAutoAlign(getX(), getY());
        }
        // The view has already jumped to the edge and the listener saw that position. The bounce
        // animation then replays the move from the old x; y is left as it is.
        ValueAnimator animator = ValueAnimator.ofFloat(oldX, getX());
        animator.setDuration(500);
        animator.setInterpolator(new BounceInterpolator());
        animator.addUpdateListener(animation -> updateLocation((Float) animation.getAnimatedValue(), -1));
        animator.start();
    }

    /**
     * Full display size including system bars; a new DisplayMetrics is filled on each call.
     */
    private DisplayMetrics getRealMetrics() {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        display.getRealMetrics(metrics);
        return metrics;
    }

    public boolean isEmpty() {
        return getChildCount() == 0;
    }

    public interface OnAutoAlignListener {
        void onAutoAlign(float x, float y);
    }

    public interface OnMoveFinishedListener {
        void onMoveFinished(float x, float y);
    }

    public void setOnAutoAlignListener(@Nullable OnAutoAlignListener onAutoAlignListener) {
        this.onAutoAlignListener = onAutoAlignListener;
    }

    public void setOnMoveFinishedListener(@Nullable OnMoveFinishedListener onMoveFinishedListener) {
        this.onMoveFinishedListener = onMoveFinishedListener;
    }

    /**
     * moveAble is read only by the excluded-child checks: when it is true, touches on the excluded
     * child are handled like any other.
     */
    public void setMoveEnable(boolean moveAble) {
        this.moveAble = moveAble;
    }

    /**
     * When set and moving is disabled, gestures that begin over this child are neither handled nor
     * intercepted.
     */
    @Nullable
    private View notInterceptChildView;

    public void setNotInterceptChildView(@Nullable View notInterceptChildView) {
        this.notInterceptChildView = notInterceptChildView;
    }
}
