/*
 * Registers this application with ActivityManagerUtils when the process starts, after the
 * framework's own onCreate.
 */
package com.zalrolor.gba.emulator;

import android.app.Application;

import com.caltedex.tools.top.component.utils.ActivityManagerUtils;

public class MyApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        ActivityManagerUtils.init(this);
    }
}
