/*
 * Wraps PopupWindow so a subclass only supplies a layout id and a view-binding step, with
 * inflation deferred to the first show. Both show overrides call the private onCreate, which is
 * guarded to run once, inflates the layout, applies focusable, outside-touchable and wrap-content
 * settings, and installs the one real dismiss listener. show() picks an anchored drop-down when
 * setAnchor gave a view, otherwise it places the popup at the top-left of the current activity's
 * root view.
 */
package com.zalrolor.gba.emulator.base;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import androidx.annotation.Nullable;

import com.caltedex.tools.top.component.utils.ActivityManagerUtils;

public abstract class BasePopupWindow extends PopupWindow {
    protected Context mContext;
    private boolean mCreated = false;
    private PopupWindow.OnDismissListener mOnDismissListener;
    private View anchor;

    public BasePopupWindow(Context context) {
        super(context);
        mContext = context;
    }

    private void onCreate() {
        // The guard makes repeated shows reuse the first inflated view instead of inflating a
        // fresh one each time.
        if (mCreated) {
            return;
        }
        mCreated = true;
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = inflater.inflate(getLayoutId(), null);
        setContentView(view);
        setBackgroundDrawable(new ColorDrawable(0x00000000));
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setOutsideTouchable(true);
        setFocusable(true);
        onCreateView(view);
        // The framework listener is set once and reads mOnDismissListener at dismiss time, so a
        // listener registered before or after the first show is still called, always after the
        // onDismiss hook.
        super.setOnDismissListener(() -> {
            onDismiss();
            if (mOnDismissListener != null) {
                mOnDismissListener.onDismiss();
            }
        });

    }

    protected abstract int getLayoutId();

    protected abstract void onCreateView(View view);

    protected void onDismiss() {
    }

    @Override
    public void showAsDropDown(View anchor, int xoff, int yoff, int gravity) {
        onCreate();
        super.showAsDropDown(anchor, xoff, yoff, gravity);
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        onCreate();
        super.showAtLocation(parent, gravity, x, y);
    }

    @Override
    public void setOnDismissListener(OnDismissListener onDismissListener) {
        // Only stores the caller's listener; calling super here would replace the chaining
        // listener installed in onCreate.
        mOnDismissListener = onDismissListener;
    }

    public void setAnchor(@Nullable View anchor) {
        this.anchor = anchor;
    }

    public void show() {
        if (this.anchor == null) {
            // Without an anchor or a current activity root view, nothing is shown.
            View rootView = ActivityManagerUtils.getInstance().getCurrentActivityRootView();
            if (rootView != null) {
                showAtLocation(rootView, Gravity.NO_GRAVITY, 0, 0);
            }
        }else {
            // PopupWindow's one-argument form reaches the overridden four-argument showAsDropDown,
            // so lazy creation still runs.
            showAsDropDown(this.anchor);
        }
    }
}
