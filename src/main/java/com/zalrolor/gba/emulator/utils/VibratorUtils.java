/*
 * Triggers a short haptic pulse through the system vibrator service, using the application-wide
 * context so callers need no Context of their own.
 */
package com.zalrolor.gba.emulator.utils;

import android.content.Context;
import android.os.Vibrator;

import com.caltedex.tools.top.component.utils.AppContext;

public class VibratorUtils {

    public static void vibrate() {
        vibrate(20/*ms*/);
    }

    public static void vibrate(long milliseconds) {
        Vibrator vibrator = getVibrator(AppContext.getContext());
        // Does nothing when the service is unavailable or the device has no vibration hardware.
        if (vibrator != null && vibrator.hasVibrator()) {
            vibrator.vibrate(milliseconds);
        }
    }

    public static Vibrator getVibrator(Context context) {
        return (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }
}
