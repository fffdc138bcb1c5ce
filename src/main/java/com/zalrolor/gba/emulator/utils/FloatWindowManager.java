/*
 * Keeps a single FloatingMagnetView and places it into a FrameLayout, usually an Activity's
 * content root, held through a weak reference. The expected order is setContentView, then attach,
 * which only records the container while the view is absent or empty, then add, which creates the
 * view, installs the content and layout params and adds it to the recorded container. Later attach
 * calls move an existing non-empty view between layouts, and detach or remove take it out. remove
 * also empties the view and forgets the content, so showing it again needs new content before add.
 */
package com.zalrolor.gba.emulator.utils;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;

import com.zalrolor.gba.emulator.widget.FloatingMagnetView;

import java.lang.ref.WeakReference;

/**
 * 悬浮窗Add
 */
public class FloatWindowManager {

    /**
     * Created on the first add() and kept after remove(), though emptied there.
     */
    private FloatingMagnetView mFloatingView;
    /**
     * 布局参数
     */
    private ViewGroup.LayoutParams mLayoutParams;
    private Context mContext;
    /**
     * Pending content, installed by the next ensureFloatingView and cleared by remove().
     */
    private View contentView;

    /**
     * Weak, so the manager does not keep an Activity's layout alive; a null field or a cleared
     * reference both mean there is no container.
     */
    private WeakReference<FrameLayout> mContainer;

    public FloatWindowManager(Context context) {
        this.mContext = context;
        // Defaults to wrap-content at the top-start corner with a 300 px top margin, as built by
        // getDefaultParams.
        this.mLayoutParams = getDefaultParams();
        this.contentView = null;

    }

    public void remove() {
        if (mFloatingView == null) {
            return;
        }

        // The view is removed from the recorded container only while it is attached to a window.
        if (ViewCompat.isAttachedToWindow(mFloatingView)) {
            if (getContainer() != null)
                getContainer().removeView(mFloatingView);
        }

        // Emptying the view means a later add() throws unless setContentView is called again or
        // children are added.
        mFloatingView.removeAllViews();
        contentView = null;
    }

    public void setVisibility(int visibility) {
        if (mFloatingView == null) {
            return;
        }

        mFloatingView.setVisibility(visibility);
    }

    public boolean isShowing() {
        if (mFloatingView == null)
            return false;

        // INVISIBLE and GONE both count as not showing.
        return mFloatingView.getVisibility() == View.VISIBLE;
    }

    private void ensureFloatingView() {
        // The lock keeps concurrent add() calls from creating or adding the view twice.
        synchronized (this) {
            if (mFloatingView == null) {
                mFloatingView = new FloatingMagnetView(mContext);
            }
            // A view that already has children is treated as set up, so repeated add() calls do
            // not add it again.
            if (!mFloatingView.isEmpty()) {
                return;
            }
            if (contentView != null) {
                mFloatingView.setContentView(contentView);
            }
            //如果你不设置FloatWindow的contentView，子view需要在初始化后自己添加进去就行了
            if (!mFloatingView.isEmpty()) {
                mFloatingView.setLayoutParams(mLayoutParams);
                // If no container is recorded, the view stays detached until attach(FrameLayout)
                // adds it.
                addViewToWindow(mFloatingView);
            } else {
                // Reached when neither setContentView was called nor children were added to the
                // floating view.
                throw new RuntimeException("未设置ContentView");
            }
        }
    }

    /**
     * 显示悬浮窗
     */
    public void add() {
        ensureFloatingView();
    }

    /**
     * 在指定的Activity中添加悬浮窗
     */
    public void attach(Activity activity) {
        // A null activity, or a root that can't be found, gives null, which attach records as an
        // empty reference.
        attach(getActivityRoot(activity));
    }

    /**
     * 在指定的位置添加悬浮窗
     */
    public void attach(FrameLayout frameLayout) {
        // Before the floating view exists or while it has no content, only the frame is
        // remembered so a later add() places the view there. A null frame is stored as an empty
        // reference.
        if (frameLayout == null || mFloatingView == null || mFloatingView.isEmpty()) {
            mContainer = new WeakReference<>(frameLayout);
            return;
        }
        // Already in this frame, so there is nothing to move.
        if (mFloatingView.getParent() == frameLayout)
            return;
        // A View may have only one parent; addView on a view that still has a parent throws
        // IllegalStateException.
        if (mFloatingView.getParent() != null) {
            ((ViewGroup) mFloatingView.getParent()).removeView(mFloatingView);
        }
        mContainer = new WeakReference<>(frameLayout);
        frameLayout.addView(mFloatingView);
    }

    public void detach(Activity activity) {
        detach(getActivityRoot(activity));
    }

    public void detach(FrameLayout frameLayout) {
        // removeView on a frame that is not the parent leaves that frame unchanged.
        if (mFloatingView != null && frameLayout != null && ViewCompat.isAttachedToWindow(mFloatingView)) {
            frameLayout.removeView(mFloatingView);
        }
        // The container is forgotten only when it is the frame being detached, so detaching
        // another Activity keeps the current one.
        if (getContainer() == frameLayout) {
            mContainer = null;
        }
    }

    /**
     * 设置FloatWindow的View
     */
    public void setContentView(View contentView) {
        this.contentView = contentView;
    }

    /**
     * 获取FloatView
     */
    public FloatingMagnetView getFloatingView() {
        return mFloatingView;
    }

    /**
     * 设置布局参数
     */
    public FloatWindowManager setLayoutParams(ViewGroup.LayoutParams params) {
        // Stored for a view created later, applied at once to an existing view, and returns this
        // so calls can be chained.
        this.mLayoutParams = params;
        if (mFloatingView != null) {
            mFloatingView.setLayoutParams(params);
        }
        return this;
    }

    private void addViewToWindow(View view) {
        if (getContainer() == null)
            return;

        getContainer().addView(view);
    }

    @Nullable
    private FrameLayout getContainer() {
        if (mContainer == null)
            return null;
        return mContainer.get();
    }

    public static FrameLayout.LayoutParams getDefaultParams() {
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        // 默认在左上角
        layoutParams.gravity = Gravity.TOP | Gravity.START;
        // setMargins takes pixels, so the 300 top margin is not scaled by screen density; the
        // right and bottom margins keep their current values.
        layoutParams.setMargins(0, 300, layoutParams.rightMargin, layoutParams.bottomMargin);
        return layoutParams;
    }

    private FrameLayout getActivityRoot(Activity activity) {
        if (activity == null) {
            return null;
        }
        try {
            return (FrameLayout) activity
                    .getWindow()
                    .getDecorView()
                    .findViewById(android.R.id.content);
        } catch (Exception e) {
            // Any failure, such as the content view not being a FrameLayout, yields null rather
            // than an exception.
            e.printStackTrace();
            return null;
        }
    }
}
