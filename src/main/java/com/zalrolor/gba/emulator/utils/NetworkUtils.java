/*
 * Checks connectivity through the application context, so callers need no context of their own.
 */
package com.zalrolor.gba.emulator.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.caltedex.tools.top.component.utils.AppContext;

public class NetworkUtils {

    /**
     * True when the active network is connected.
     */
    public static boolean isNetConnection() {
        ConnectivityManager cm = (ConnectivityManager) AppContext.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        //noinspection deprecation
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        //noinspection deprecation
        return info != null && info.isConnected();
    }
}
