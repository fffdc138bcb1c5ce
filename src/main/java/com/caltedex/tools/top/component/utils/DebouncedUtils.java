/*
 * Debounces view clicks through ClickActionSafe with a 500 ms interval. It debounces activity
 * starts with one static timestamp shared by every caller, whatever the view or intent.
 */
package com.caltedex.tools.top.component.utils;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;

import com.caltedex.tools.top.component.bean.ClickActionSafe;

/**
 * 防抖点击响应
 */
public class DebouncedUtils {
    //== 去抖动间隔时间
    private static final long DEBOUNCE_INTERVAL_MILLISECONDS = 500L;
    // 上一次启动 Activity 的时间戳
    private static long lastStartActivityTime = 0L;

    /**
     * 设置去抖动点击监听器
     *
     * @param listener 点击监听器
     */
    public static void setViewClickDebounced(final View view, final View.OnClickListener listener) {
        view.setOnClickListener(new ClickActionSafe(listener, DEBOUNCE_INTERVAL_MILLISECONDS)::notifyAction);
    }

    public static void startActivityDebounced(Context context, Class<?> clsToOpen) {
        startActivityDebounced(context, new Intent(context, clsToOpen));
    }

    public static void startActivityDebounced(Context context, Intent intent) {
        final long currentTime = SystemClock.elapsedRealtime();
        final long diffTime = currentTime - lastStartActivityTime;
        final boolean isTimeToStartActivity = diffTime > DEBOUNCE_INTERVAL_MILLISECONDS;
        // The timestamp is updated even when the start is skipped, so steady taps keep being
        // suppressed. Example: after a start at 1000 ms, taps at 1400 and 1800 each see a 400 ms
        // gap and are skipped, and the next start needs a pause of at least 501 ms after the last
        // tap.
        lastStartActivityTime = currentTime;
        if (isTimeToStartActivity) {
            context.startActivity(intent);
        }
    }

}
