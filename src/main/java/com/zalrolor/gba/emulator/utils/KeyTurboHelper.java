/*
 * Simulates rapid repeated presses of a held key. startTurbo sends a key-down at once and starts a
 * per-key Timer that every 100 ms posts a toggle to a Handler, which alternates key-up and
 * key-down events to the listener. cancelTurbo sends a final key-up and stops that key's timer.
 * The timer map is both the set of active keys and the check each posted toggle makes before it
 * fires. destroy cancels all timers and queued posts without sending key-ups.
 */
package com.zalrolor.gba.emulator.utils;

import android.os.Handler;
import android.view.KeyEvent;

import com.zalrolor.gba.emulator.interfaces.OnKeyEventListener;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 按键连发帮助器
 */
public class KeyTurboHelper {
    private OnKeyEventListener onKeyEventListener;

    /**
     * Presence of a key code means turbo is active for that key.
     */
    private Map<Integer, Timer> mTurboTimers = new HashMap<>();

    /**
     * new Handler() binds to the Looper of the thread that creates the helper, so that thread
     * needs a Looper and all listener calls from toggles run on it.
     */
    private Handler mHandler = new Handler();

    public KeyTurboHelper() {
    }

    public KeyTurboHelper(OnKeyEventListener onKeyEventListener) {
        this.onKeyEventListener = onKeyEventListener;
    }

    public void setOnKeyEventListener(OnKeyEventListener onKeyEventListener) {
        this.onKeyEventListener = onKeyEventListener;
    }

    public void startTurbo(int keyCode) {
        // A second start for the same key is ignored, so there is no extra timer or key-down.
        if (mTurboTimers.containsKey(keyCode))
            return;

        _onKeyDown(keyCode);

        Timer timer = new Timer();
        // The first toggle comes after 100 ms. With key-down at 0 ms, key-up at 100 ms and
        // key-down again at 200 ms, a full press repeats every 200 ms.
        timer.schedule(new TurboTimerTask(this, keyCode), 100, 100);
        mTurboTimers.put(keyCode, timer);
    }

    public void cancelTurbo(int keyCode) {
        // A key-up is sent even when no turbo was active for this key.
        _onKeyUp(keyCode);

        Timer timer = mTurboTimers.remove(keyCode);
        if (timer != null) {
            timer.cancel();
        }
    }

    public void destroy() {
        for (Timer timer : mTurboTimers.values()) {
            timer.cancel();
        }
        mTurboTimers.clear();

        // Drops toggles already queued; no key-up is sent for keys that were still active.
        mHandler.removeCallbacksAndMessages(null);
    }

    private void _onKeyUp(int keyCode) {
        if (onKeyEventListener != null)
            onKeyEventListener.onKeyUp(keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    private void _onKeyDown(int keyCode) {
        if (onKeyEventListener != null)
            onKeyEventListener.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    // 定时在主线程交替发送按下/抬起事件
    private static class TurboTimerTask extends TimerTask {
        final KeyTurboHelper parent;
        final int keyCode;

        /**
         * Starts true to match the key-down sent by startTurbo, so the first toggle sends a
         * key-up.
         */
        boolean isTouchDown;

        TurboTimerTask(KeyTurboHelper parent, int keyCode) {
            isTouchDown = true;
            this.parent = parent;
            this.keyCode = keyCode;
        }

        @Override
        public void run() {
            // run() executes on the Timer's thread, so the toggle is posted to the Handler to
            // reach the listener on the Handler's thread.
            parent.mHandler.post(()->{
                // A toggle still queued when cancelTurbo ran is dropped, so the key stays up.
                if (!parent.mTurboTimers.containsKey(keyCode)) {
                    return;
                }
                if (isTouchDown) {
                    isTouchDown = false;
                    parent._onKeyUp(keyCode);
                } else {
                    isTouchDown = true;
                    parent._onKeyDown(keyCode);
                }
            });
        }
    }
}
