/*
 * A lazily created singleton that sends work either to the main thread through a Handler or to a
 * fixed pool of four disk threads. A caller already on the target thread runs the task inline
 * instead of queueing it.
 */
package com.caltedex.tools.top.component.thread;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadWrapper {

    private static ThreadWrapper sInstance;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService mDiskIO = Executors.newFixedThreadPool(4,
            new SimpleThreadFactory("arch_disk_io"));

    /**
     * Builds the singleton on first use under the class lock. The second null check stops two
     * racing threads from each constructing one.
     */
    private static ThreadWrapper getInstance() {
        if (sInstance != null) {
            return sInstance;
        }
        synchronized (ThreadWrapper.class) {
            if (sInstance == null) {
                sInstance = new ThreadWrapper();
            }
        }
        return sInstance;
    }

    private void executeOnMainThread(Runnable runnable) {
        // On the main thread the task runs synchronously before this returns; on any other thread
        // it is queued.
        if (isMainThread()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    private void executeOnMainThreadDelayed(Runnable runnable, long delayMillis) {
        // Zero or negative delays take the immediate path, so the task may run inline.
        if (delayMillis <= 0) {
            executeOnMainThread(runnable);
        } else {
            mainHandler.postDelayed(runnable, delayMillis);
        }
    }

    public static boolean isMainThread() {
        return Thread.currentThread() == Looper.getMainLooper().getThread();
    }

    public static boolean isArchDiskIoThread() {
        // Pool threads are recognised by the name prefix given to SimpleThreadFactory. A task
        // already on the pool therefore runs inline instead of taking another pool slot.
        return Thread.currentThread().getName().startsWith("arch_disk_io");
    }

    public static void uiThreadExecute(Runnable runnable) {
        getInstance().executeOnMainThread(runnable);
    }

    public static void uiThreadExecuteDelayed(Runnable runnable, long delayMillis) {
        getInstance().executeOnMainThreadDelayed(runnable, delayMillis);
    }

    public static void uiThreadExecuteDelayed500(Runnable runnable) {
        getInstance().executeOnMainThreadDelayed(runnable, 500);
    }

    public static void ioThreadExecute(Runnable runnable) {
        if (isArchDiskIoThread()) {
            runnable.run();
        } else {
            getInstance().mDiskIO.execute(runnable);
        }
    }

    /**
     * Interruption is swallowed, so the thread's interrupt flag stays cleared after an early wake.
     */
    public static void sleep(long time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException ignore) {
        }
    }
}
