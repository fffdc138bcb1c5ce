/*
 * Detects the soft keyboard by watching the activity's decor view. On each global layout pass it
 * compares the window's visible height with the last recorded one, and treats a drop or rise
 * larger than a threshold as the keyboard showing or hiding. Registered listeners receive show,
 * hide and focus-change callbacks during that pass. When at least one listener is registered, each
 * show height is also saved to SharedPreferences so getLastSoftKeyboardDisplayHeight can return it
 * later; otherwise it defaults to 300 dp.
 */
package com.caltedex.tools.top.component.softkeyboard;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.view.View;

import com.caltedex.tools.top.component.interfaces.OnSoftKeyBoardChangeListener;
import com.caltedex.tools.top.component.utils.DimensionUtils;

import java.util.ArrayList;
import java.util.List;

public class SoftKeyBoardWatcher {

    private final Activity mActivity;
    private final List<OnSoftKeyBoardChangeListener> onSoftKeyBoardChangeListeners = new ArrayList<>();

    private final View rootView;
    /**
     * Stays zero until the first layout pass records a baseline. After that it moves only when a
     * show or hide is detected, so changes under the threshold leave it unchanged.
     */
    private int rootViewVisibleHeight;//纪录根视图的显示高度
    /**
     * Taken from the decor view's measured height on the first layout pass that finds this still
     * zero. Once nonzero it is kept.
     */
    private int rootViewOriginalHeight = 0;//记录根视图原始高度
    private int mSoftKeyBoardHeight = 0;
    /**
     * The focused view from the previous layout pass, used to report focus moves while the
     * keyboard stays open.
     */
    private View lastFocused = null;

    public SoftKeyBoardWatcher(final Activity activity) {
        //记录Activity
        mActivity = activity;
        //获取Activity的根视图
        rootView = activity.getWindow().getDecorView();

        //监听视图树中全局布局发生改变或者视图树中的某个视图的可视状态发生改变
        //此时布局可能发生改变，重新计算布局显示高度
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(() -> {

            if (rootViewOriginalHeight == 0) {
                rootViewOriginalHeight = rootView.getMeasuredHeight();
            }

            //获取当前根视图在屏幕上显示的大小
            Rect r = new Rect();
            rootView.getWindowVisibleDisplayFrame(r);

            int visibleHeight = r.height();

            // The threshold scales with the visible height at 200 px per 960 px, so a 1920 px
            // frame gives 400 px. Changes at or below it count as neither show nor hide.
            int offset = (int) ((float) (200 * visibleHeight) / 960);

            // The first pass only records the baseline and reports nothing.
            if (rootViewVisibleHeight == 0) {
                rootViewVisibleHeight = visibleHeight;
                return;
            }

            //根视图显示高度没有变化，可以得出软键盘显示状态没有改变
            if (rootViewVisibleHeight == visibleHeight) {
                View currentFocus = mActivity.getCurrentFocus();
                boolean focusChanged = currentFocus != lastFocused;
                if (focusChanged) {
                    lastFocused = currentFocus;
                }
                // The height is unchanged but focus moved. If the visible height is still more
                // than offset below the original height, the keyboard is taken as open, and
                // listeners hear a show for the newly focused view.
                if ((rootViewOriginalHeight - rootViewVisibleHeight) > offset && focusChanged) {
                    onSoftKeyBoardShowByFocusedChange(mActivity.getCurrentFocus());
                }
                return;
            }
            // Any height change refreshes the remembered focus, so the next unchanged pass does
            // not report a stale focus move.
            lastFocused = mActivity.getCurrentFocus();

            //根视图显示高度变小超过offset，可以看作软键盘显示了
            if ((rootViewVisibleHeight - visibleHeight) > offset) {
                onSoftKeyBoardShow(rootViewVisibleHeight - visibleHeight);
                rootViewVisibleHeight = visibleHeight;
                return;
            }
            //根视图显示高度变大超过offset，可以看作软键盘隐藏了
            if ((visibleHeight - rootViewVisibleHeight) > offset) {
                onSoftKeyBoardHide();
                rootViewVisibleHeight = visibleHeight;
            }

        });
    }

    private void onSoftKeyBoardShowByFocusedChange(View focusedView) {
        if (onSoftKeyBoardChangeListeners.isEmpty()) {
            return;
        }
        for (OnSoftKeyBoardChangeListener listener : onSoftKeyBoardChangeListeners) {
            listener.onSoftKeyBoardShowByFocusedChange(focusedView);
        }
    }

    /**
     * The height is stored before the empty-listener return, so getSoftKeyBoardHeight stays
     * current even without listeners. Persisting happens only after the listeners are called, so
     * it needs at least one registered.
     */
    private void onSoftKeyBoardShow(int softKeyBoardHeight) {
        mSoftKeyBoardHeight = softKeyBoardHeight;
        if (onSoftKeyBoardChangeListeners.isEmpty()) {
            return;
        }
        for (OnSoftKeyBoardChangeListener listener : onSoftKeyBoardChangeListeners) {
            listener.onSoftKeyBoardShow(softKeyBoardHeight);
        }
        if (mSoftKeyBoardHeight > 0) {
            setLastSoftKeyboardDisplayHeight(mActivity, mSoftKeyBoardHeight);
        }
    }


    private void onSoftKeyBoardHide() {
        mSoftKeyBoardHeight = 0;
        if (onSoftKeyBoardChangeListeners.isEmpty()) {
            return;
        }
        for (OnSoftKeyBoardChangeListener listener : onSoftKeyBoardChangeListeners) {
            listener.onSoftKeyBoardHide();
        }
    }

    public int getSoftKeyBoardHeight() {
        return mSoftKeyBoardHeight;
    }

    /**
     * Falls back to 300 dp, converted to pixels, when no height has been saved yet.
     */
    public static int getLastSoftKeyboardDisplayHeight(Context context) {
        SharedPreferences sp = context.getSharedPreferences("SoftKeyBoardWatcher", Context.MODE_PRIVATE);
        return sp.getInt("LastSoftKeyboardDisplayHeight", DimensionUtils.dp2px(context, 300.0F));
    }

    public static void setLastSoftKeyboardDisplayHeight(Context context, int height) {
        SharedPreferences sp = context.getSharedPreferences("SoftKeyBoardWatcher", Context.MODE_PRIVATE);
        // apply updates the in-memory preferences at once and writes to disk in the background.
        sp.edit().putInt("LastSoftKeyboardDisplayHeight", height).apply();
    }

    /**
     * 添加软件盘监听
     *
     * @param listener 监听
     */
    public void addOnSoftKeyBoardChangeListener(OnSoftKeyBoardChangeListener listener) {
        if (listener == null) {
            return;
        }
        // Duplicates are not filtered, so a listener added twice is called twice per event.
        onSoftKeyBoardChangeListeners.add(listener);
    }

    /**
     * 移除软件盘监听
     *
     * @param listener 监听
     */
    public void removeOnSoftKeyBoardChangeListener(OnSoftKeyBoardChangeListener listener) {
        if (listener == null) {
            return;
        }
        // List.remove drops only the first matching entry.
        onSoftKeyBoardChangeListeners.remove(listener);
    }
}
