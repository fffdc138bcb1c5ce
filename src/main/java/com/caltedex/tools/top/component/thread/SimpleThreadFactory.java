/*
 * Creates plain threads named as a prefix plus a counter starting at 0, such as "arch_disk_io_0"
 * and then "arch_disk_io_1". A null or empty prefix becomes "unknown".
 */
package com.caltedex.tools.top.component.thread;

import android.text.TextUtils;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class SimpleThreadFactory implements ThreadFactory {
    private final AtomicInteger mThreadId = new AtomicInteger(0);
    private final String mName;

    public SimpleThreadFactory(String name) {
        mName = TextUtils.isEmpty(name) ? "unknown" : name;
    }

    @Override
    public Thread newThread(Runnable r) {
        Thread thread = new Thread(r);
        // getAndIncrement keeps the numbers unique when threads are created concurrently.
        thread.setName(mName + "_" + mThreadId.getAndIncrement());
        return thread;
    }
}
