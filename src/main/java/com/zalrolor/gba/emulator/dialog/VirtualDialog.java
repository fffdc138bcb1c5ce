/*
 * Imitates a dialog by placing a content view inside a parent container in the activity's own
 * layout, not in a separate window. Only one such dialog can occupy a parent: showing one clears
 * the parent and adds its view, and dismissing hides the parent and removes the view. Back is
 * caught two ways: an OnBackPressedCallback that is enabled only while the view is attached, and a
 * key listener on the focused content view, and both go to onBackPressed. create() runs onCreate
 * once, which reaches the initAttrs hook for subclasses.
 */
package com.zalrolor.gba.emulator.dialog;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.caltedex.tools.top.component.thread.ThreadWrapper;

public abstract class VirtualDialog {

    protected final AppCompatActivity mContext;
    private final ViewGroup mParent;
    private final View mContentView;
    private boolean mCreated = false;
    private OnDismissListener onDismissListener;

    public VirtualDialog(@NonNull AppCompatActivity context, @NonNull ViewGroup parent, @NonNull View contentView) {
        mParent = parent;
        mContext = context;
        mContentView = contentView;

        contentView.setFocusable(true);
        contentView.setFocusableInTouchMode(true);
        // Registered disabled (constructed with false); attachedToParent enables it.
        context.getOnBackPressedDispatcher().addCallback(onBackPressedCallback);
        // Another dialog shown on the same parent removes this content; back then stops here too.
        contentView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(@NonNull View v) {
            }

            @Override
            public void onViewDetachedFromWindow(@NonNull View v) {
                onBackPressedCallback.setEnabled(false);
            }
        });

        // Only the release of back triggers onBackPressed; the press returns false and is passed
        // on.
        contentView.setOnKeyListener((v, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                onBackPressed();
                return true;
            }
            return false;
        });
    }

    public VirtualDialog(@NonNull AppCompatActivity context, @NonNull ViewGroup parent, int contentViewRes) {
        // Inflated with attachToRoot false, so the parent only supplies layout params and the view
        // is added later by attachedToParent.
        this(context, parent, LayoutInflater.from(parent.getContext()).inflate(contentViewRes, parent, false));
    }

    private void dispatchOnCreate(Bundle savedInstanceState) {
        initAttrs();
    }

    /**
     * mCreated keeps onCreate to a single run however often show() is called.
     */
    public void create() {
        if (!mCreated) {
            onCreate(null);
            mCreated = true;
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        dispatchOnCreate(savedInstanceState);
    }


    protected View getContentView() {
        return mContentView;
    }

    protected final <T extends View> T findViewById(int id) {
        return mContentView.findViewById(id);
    }

    public boolean isShowing() {
        if (mParent.getVisibility() == View.GONE) {
            // 弹框父布局容器已经消失了
            return false;
        }
        if (mContentView.getParent() != mParent) {
            // 弹框不在父布局中（父布局为空，或已换成另一个弹框）
            return false;
        }
        return mContentView.getVisibility() == View.VISIBLE;
    }

    public void show() {
        if (isShowing()) {
            return;
        }
        create();
        // The view is attached at once but made visible only after 100 ms. If it was left GONE by
        // an earlier dismiss, isShowing stays false during that gap.
        ThreadWrapper.uiThreadExecuteDelayed(() -> {
            mContentView.setVisibility(View.VISIBLE);
            mContentView.requestFocus();
        }, 100L);
        attachedToParent();
    }

    public void dismiss() {
        if (!isShowing()) {
            return;
        }
        // Hides the view, then removes it and hides the parent, then notifies the listener last.
        mContentView.setVisibility(View.GONE);
        detachedFromParent();
        if (onDismissListener != null) {
            onDismissListener.onDismiss(this);
        }
    }

    private final OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(false) {
        @Override
        public void handleOnBackPressed() {
            onBackPressed();
        }
    };

    private void attachedToParent() {
        mParent.setVisibility(View.VISIBLE);
        if (mParent.getChildCount() == 1 && mParent.getChildAt(0) == mContentView) {
            // 弹框已经添加了
            return;
        }
        // Any other dialog's view in this parent is dropped here, and its detach listener disables
        // that dialog's back callback.
        mParent.removeAllViews();
        mParent.addView(mContentView);
        onBackPressedCallback.setEnabled(true);
    }

    private void detachedFromParent() {
        mParent.setVisibility(View.GONE);
        mParent.removeView(mContentView);
        onBackPressedCallback.setEnabled(false);
    }


    public View getCurrentFocus() {
        return mContentView.findFocus();
    }

    protected void initAttrs() {

    }

    /**
     * Default back action; subclasses override it to block or change dismissal.
     */
    protected void onBackPressed() {
        dismiss();
    }

    public static interface OnDismissListener {
        void onDismiss(VirtualDialog dialog);
    }

    public void setOnDismissListener(OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
    }
}
