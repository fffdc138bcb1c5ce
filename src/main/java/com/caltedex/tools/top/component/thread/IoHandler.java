package com.caltedex.tools.top.component.thread;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Runs tasks on a lazily created HandlerThread and quits that thread whenever a wrapped task ends
 * with no other queued. Callers and the thread share the fields under this object's lock.
 */
public class IoHandler {
    private Handler mHandler;
    private HandlerThread mHandlerThread;
    private final Set<Runnable> mCallBacks = new HashSet<>();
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

    public synchronized void postDelayed(Runnable runnable, long delayMillis) {
        if (runnable == null) {
            return;
        }

        Runnable wrapper = new Runnable() {
            @Override
            public void run() {
                // The set holds the wrappers queued and not yet removed. When a task ends with it
                // empty, release quits the thread. A wrapper removed after the looper took it runs
                // nothing.
                synchronized (IoHandler.this) {
                    if (!mCallBacks.remove(this)) return;
                }
                Exception exception = null;
                try {
                    runnable.run();
                } catch (Exception e) {
                    exception = e;
                }
                // The mapping is keyed by the caller's runnable. Posting the same runnable again
                // replaces the earlier wrapper, so removeCallbacks reaches only the latest one.
                synchronized (IoHandler.this) {
                    if (mMapping.get(runnable) == this) mMapping.remove(runnable);
                    if (mCallBacks.isEmpty()) {
                        release();
                    }
                }
                if (exception != null) {
                    // The exception is rethrown only after the mapping and queue bookkeeping are
                    // done.
                    throw new RuntimeException(exception);
                }
            }
        };
        mCallBacks.add(wrapper);
        mMapping.put(runnable, wrapper);
        getHandler().postDelayed(wrapper, delayMillis);
    }

    public synchronized void removeCallbacks(Runnable runnable) {
        if (runnable == null) {
            return;
        }
        Runnable wrapper = mMapping.get(runnable);
        if (wrapper != null) {
            if (null != mHandler) {
                mHandler.removeCallbacks(wrapper);
            }
            mMapping.remove(runnable);
            mCallBacks.remove(wrapper);
        }
    }

    public synchronized void removeCallbacksAndMessages(Object token) {
        if (null != mHandler) {
            mHandler.removeCallbacksAndMessages(token);
        }
        // Clears every mapping and releases the thread whatever the token is.
        mMapping.clear();
        mCallBacks.clear();
        release();
    }

    public synchronized void release() {
        if (null != mHandlerThread) {
            // quitSafely lets messages that are already due finish and discards the later ones.
            mHandlerThread.quitSafely();
            mHandlerThread = null;
        }
        mHandler = null;
    }
}
