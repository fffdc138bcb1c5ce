/*
 * Debounces a click listener: notifyAction forwards a click to the wrapped listener only when more
 * than intervalTime milliseconds of elapsed realtime have passed since the previous call.
 */
package com.caltedex.tools.top.component.bean;

import android.os.SystemClock;
import android.view.View;

public class ClickActionSafe {

    private long lastActionTime = 0;
    private final long intervalTime;
    private final View.OnClickListener action;

    public ClickActionSafe(View.OnClickListener action, long intervalTime) {
        this.action = action;
        this.intervalTime = intervalTime;
    }

    public void notifyAction(View view) {
        final long now = SystemClock.elapsedRealtime();
        boolean intervalTimePass = now - lastActionTime > intervalTime;
        // Updated even when the click is swallowed, so taps spaced closer than intervalTime keep
        // every later tap blocked until a long enough pause.
        lastActionTime = now;
        if (intervalTimePass) action.onClick(view);
    }
}
