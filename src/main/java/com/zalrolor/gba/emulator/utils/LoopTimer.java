/*
 * Runs a Runnable on a java.util.Timer a set number of times, or without end. Each call to loop
 * cancels any earlier timer first. The task counts down the shared repeat count and cancels the
 * timer once the count reaches zero.
 */
package com.zalrolor.gba.emulator.utils;

import java.util.Timer;
import java.util.TimerTask;

public class LoopTimer {

    private int mRepeatCount = 1;
    private Timer mTimer = null;
    private TimerTask mTimerTask;
    private Runnable mRunnable = null;

    /**
     * A negative repeatCount repeats forever. Example: loop(3, ...) runs the runnable three times,
     * and the fourth tick cancels the timer.
     */
    public void loop(int repeatCount, long delay, long period, Runnable runnable) {
        this.mRepeatCount = repeatCount;
        this.mRunnable = runnable;
        // The old timer must stop before a new one is created, or two tasks would share the same
        // count and runnable.
        this.cancel();
        this.mTimer = new Timer();
        this.mTimerTask = new TimerTask() {
            @Override
            public void run() {
                if (mRepeatCount < 0) {
                    if (mRunnable != null) {
                        mRunnable.run();
                    }
                } else if (mRepeatCount > 0) {
                    --mRepeatCount;
                    if (mRunnable != null) {
                        mRunnable.run();
                    }
                } else {
                    LoopTimer.this.cancel();
                }
            }
        };

        this.mTimer.schedule(this.mTimerTask, delay, period);
    }

    public boolean isRunning() {
        // Needs a live task whose scheduled execution time is positive; after cancel the task is
        // null, so this returns false.
        return this.mTimerTask != null && this.mTimerTask.scheduledExecutionTime() > 0;
    }

    public void cancel() {
        if (this.mTimer != null) {
            this.mTimer.cancel();
            // Purge drops the cancelled tasks from the timer's queue before the reference is
            // released.
            this.mTimer.purge();
            this.mTimer = null;
        }
        this.mTimerTask = null;
    }
}
