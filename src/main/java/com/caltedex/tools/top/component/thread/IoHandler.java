package com.caltedex.tools.top.component.thread;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs tasks on a lazily created HandlerThread and quits that thread whenever no wrapped task is
 * running.
 */
public class IoHandler {
    private Handler mHandler;
    private HandlerThread mHandlerThread;
    private AtomicInteger mCallBacksCount = new AtomicInteger(0);
    private Map<Runnable, Runnable> mMapping = new HashMap<>();

    private Handler getHandler() {
        if (null == mHandler) {
            // A dash-free UUID makes each thread name distinct. A new thread is created after
            // every release.
            mHandlerThread = new HandlerThread("custom-io-handler-" + UUID.randomUUID().toString().replace("-", ""));
            mHandlerThread.start();
            mHandler = new Handler(mHandlerThread.getLooper());
        }
        return mHandler;
    }

    public void post(Runnable runnable) {
        postDelayed(runnable, 0);
    }

    public void postDelayed(Runnable runnable, long delayMills) {
        if (runnable == null) {
            return;
        }

        Runnable trueR = new Runnable() {
            @Override
            public void run() {
                // The counter tracks tasks currently running, not tasks still queued. When it
                // drops to zero, release quits the thread.
                mCallBacksCount.addAndGet(1);
                Exception exception = null;
                try {
                    runnable.run();
                } catch (Exception e) {
                    exception = e;
                }
                // The mapping is keyed by the caller's runnable. Posting the same runnable again
                // replaces the earlier wrapper, so removeCallbacks reaches only the latest one.
                mMapping.remove(runnable);
                if (mCallBacksCount.addAndGet(-1) == 0) {
                    release();
                }
                if (exception != null) {
                    // The exception is rethrown only after the mapping and counter bookkeeping are
                    // done.
                    throw new RuntimeException(exception);
                }
            }
        };
        mMapping.put(runnable, trueR);
        getHandler().postDelayed(trueR, delayMills);
    }

    public void removeCallbacks(Runnable runnable) {
        if (runnable == null) {
            return;
        }
        Runnable runnable1 = mMapping.get(runnable);
        if (runnable1 != null) {
            getHandler().removeCallbacks(runnable1);
            mMapping.remove(runnable);
        }
    }

    public void removeCallbacksAndMessages(Object token) {
        if (null != mHandler) {
            mHandler.removeCallbacksAndMessages(token);
        }
        // Clears every mapping and releases the thread whatever the token is.
        mMapping.clear();
        release();
    }

    public void release() {
        if (null != mHandlerThread) {
            // quitSafely lets messages that are already due finish and discards the later ones.
            mHandlerThread.quitSafely();
            mHandlerThread = null;
        }
        mHandler = null;
    }
}
