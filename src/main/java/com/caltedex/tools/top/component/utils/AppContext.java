/*
 * Static shortcuts into the ActivityManagerUtils singleton, so ActivityManagerUtils.init must run
 * before any of them. getContext and getActivityContext return the top stacked activity when one
 * exists and fall back to the application otherwise.
 */
package com.caltedex.tools.top.component.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

public class AppContext {

    public static Context getContext() {
        return getActivityContext();
    }

    public static Application getApplication() {
        return ActivityManagerUtils.getInstance().getApplication();
    }

    public static Context getActivityContext() {
        Activity activity = ActivityManagerUtils.getInstance().getCurrentActivity();
        if (activity == null) {
            return getApplicationContext();
        }
        return activity;
    }

    public static Context getApplicationContext() {
        return ActivityManagerUtils.getInstance().getApplicationContext();
    }
}
