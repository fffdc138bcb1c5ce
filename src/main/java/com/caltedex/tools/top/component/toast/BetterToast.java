/*
 * Shows a toast built from a custom inflated layout, with a message and an optional left icon. The
 * constructor inflates one content view and looks up its TextView once, and every show reuses
 * both. show() runs showToast directly when ThreadWrapper reports the main thread, and otherwise
 * posts it to a Handler on the main looper. showToast cancels the previous toast and drops
 * anything still queued on that handler. It then builds a fresh Toast around the shared view.
 */
package com.caltedex.tools.top.component.toast;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.DrawableRes;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.caltedex.tools.top.component.R;
import com.caltedex.tools.top.component.thread.ThreadWrapper;

public class BetterToast {
    private @NonNull
    final Context context;
    private @NonNull
    final View contentView;
    private @NonNull
    final TextView textView;
    /**
     * Bound to the main looper, so posted show requests run on the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private @Nullable
    Toast mToast;

    public BetterToast(@NonNull Context context) {
        this.context = context;
        // Inflated without a parent, and the same view object is handed to each new Toast.
        this.contentView = LayoutInflater.from(context).inflate(R.layout.layout_better_toast, null);
        this.textView = contentView.findViewById(R.id.tv_toast);
    }

    public Context getContext() {
        return context;
    }

    public void show(String message, int duration, boolean isCenter, @DrawableRes int icon) {
        Runnable r = () -> showToast(message, icon, duration, isCenter);
        if (ThreadWrapper.isMainThread())
            r.run();
        else
            mHandler.post(r);
    }

    @MainThread
    private void showToast(String message, int icon, int duration, boolean isCenter) {
        // A null or empty message shows nothing, and the previous toast stays up because the
        // cancel below is never reached.
        if (TextUtils.isEmpty(message))
            return;
        if (mToast != null) {
            mToast.cancel();
        }
        // Clears every callback and message on mHandler, including show runnables posted by other
        // calls that have not run yet.
        mHandler.removeCallbacksAndMessages(null);
        mToast = new Toast(context);
        mToast.setView(contentView);
        mToast.setDuration(duration);
        if (isCenter)
            mToast.setGravity(Gravity.CENTER, 0, 0);
        textView.setText(message);
        // An icon of 0 means none. The else branch clears the compound drawables because the
        // TextView is reused and would otherwise keep the last icon.
        if (icon != 0) {
            Drawable drawable = ContextCompat.getDrawable(context, icon);
            if (drawable != null) {
                textView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
            }
        } else {
            textView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }
        mToast.show();
    }
}
