/*
 * A Handler bound to the main looper, so work posted to it runs on the UI thread wherever the
 * handler is built.
 */
package com.caltedex.tools.top.component.thread;

import android.os.Handler;
import android.os.Looper;

public class MainHandler extends Handler {
    public MainHandler() {
        super(Looper.getMainLooper());
    }
}
