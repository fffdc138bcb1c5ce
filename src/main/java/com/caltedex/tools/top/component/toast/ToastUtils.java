/*
 * Static helpers that show text toasts, by default with short duration and centered placement.
 * Each public method resolves a context through AppContext and hands off to toastShow, which
 * displays through one shared BetterToast. That BetterToast is built on the application context
 * and held in a SoftReference, so it is rebuilt whenever the reference has been cleared. If
 * showing through it throws, the platform Toast.makeText is used instead, on the main thread.
 */
package com.caltedex.tools.top.component.toast;

import android.content.Context;
import android.widget.Toast;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;

import com.caltedex.tools.top.component.thread.ThreadWrapper;
import com.caltedex.tools.top.component.utils.AppContext;

import java.lang.ref.SoftReference;

public class ToastUtils {
    public static final int LENGTH_LONG = Toast.LENGTH_LONG;
    public static final int LENGTH_SHORT = Toast.LENGTH_SHORT;
    /**
     * toastBottom passes the negation of this value, false, so no gravity is set and the toast
     * keeps its default position.
     */
    private static final boolean DefIsCenter = true;
    /**
     * Null until the first show, and read and written only by getToast.
     */
    private static SoftReference<BetterToast> mToastHolder;

    /**
     * 短时间显示Toast【居中显示】
     *
     * @param stringRes
     */
    public static void toast(@StringRes int stringRes) {
        // getString runs here on the caller's thread. Apart from that, the resolved context is
        // used only by the fallback in toastShow.
        Context context = AppContext.getActivityContext();
        toastShow(context, context.getString(stringRes), LENGTH_SHORT, DefIsCenter, 0);
    }

    /**
     * 短时间显示Toast【居中显示】
     *
     * @param toast
     */
    public static void toast(String toast) {
        toastShow(AppContext.getActivityContext(), toast, LENGTH_SHORT, DefIsCenter, 0);
    }

    /**
     * 显示Toast【居中显示】
     *
     * @param toast
     * @param duration
     */
    public static void toast(String toast, int duration) {
        toastShow(AppContext.getActivityContext(), toast, duration, DefIsCenter, 0);
    }

    /**
     * 显示Toast【居中显示】
     *
     * @param toast
     * @param duration
     * @param icon
     */
    public static void toast(String toast, int duration, @DrawableRes int icon) {
        toastShow(AppContext.getActivityContext(), toast, duration, DefIsCenter, icon);
    }

    /**
     * 显示Toast【底部显示】
     *
     * @param toast
     * @param duration
     */
    public static void toastBottom(String toast, int duration) {
        toastShow(AppContext.getActivityContext(), toast, duration, !DefIsCenter, 0);
    }

    /**
     * Creates the BetterToast on first use or after the soft reference was cleared, and replaces
     * the holder each time. Otherwise it returns the cached instance.
     */
    private static BetterToast getToast() {
        BetterToast toast;
        if (mToastHolder == null) {
            toast = new BetterToast(AppContext.getApplicationContext());
            mToastHolder = new SoftReference<>(toast);
        } else {
            toast = mToastHolder.get();
            if (toast == null) {
                toast = new BetterToast(AppContext.getApplicationContext());
                mToastHolder = new SoftReference<>(toast);
            }
        }
        return toast;
    }

    private static void toastShow(Context context, String message, int duration, boolean isCenter, int icon) {
        try {
            // An exception thrown here, including one from getToast, reaches the catch, which
            // shows a plain Toast with the same text and duration but without the icon or
            // centering. Exceptions thrown later inside a posted runnable are not caught here.
            getToast().show(message, duration, isCenter, icon);
        } catch (Exception e) {
            // 出错时改用系统Toast
            if (ThreadWrapper.isMainThread()) {
                Toast.makeText(context, message, duration).show();
            } else {
                ThreadWrapper.uiThreadExecute(() -> Toast.makeText(context, message, duration).show());
            }
        }
    }
}
