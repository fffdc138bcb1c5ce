/*
 * Sets an activity's requested orientation from accelerometer tilt and from changes to the system
 * user-rotation setting. Listeners are registered when the activity resumes and removed on pause
 * and destroy. start and stop override this: while isStop is set, the lifecycle observer and both
 * callbacks do nothing. A sensor reading changes the orientation only when the detected rotation
 * differs from the last one seen.
 */
package com.zalrolor.gba.emulator.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.database.ContentObserver;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Surface;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;

public class TiltSensor {

    /**
     * Main-thread handler; the content observer delivers on it, and its pending messages are
     * cleared on destroy.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final AppCompatActivity mActivity;
    private final ContentResolver contentResolver;

    private SensorManager sensorManager;
    private Sensor accelerometer;
    private volatile boolean isEnable = false;
    private boolean isStop = false;

    public static TiltSensor register(AppCompatActivity activity, boolean isOpen) {
        // isOpen false builds the sensor stopped, so nothing registers until start.
        return new TiltSensor(activity, !isOpen);
    }

    private TiltSensor(AppCompatActivity activity, boolean isStop) {
        mActivity = activity;
        this.isStop = isStop;
        contentResolver = activity.getContentResolver();
        init();
    }

    private void init() {
        sensorManager = (SensorManager) mActivity.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        Lifecycle lifecycle = mActivity.getLifecycle();
        // Registers at once if the activity is already created, unless constructed stopped; then
        // start() registers.
        if (!isStop && lifecycle.getCurrentState().isAtLeast(Lifecycle.State.CREATED)) {
            enable();
        }
        lifecycle.addObserver((LifecycleEventObserver) (source, event) -> {
            if (isStop) {
                return;
            }
            switch (event) {
                case ON_RESUME:
                    enable();
                    break;
                case ON_PAUSE:
                    disable();
                    break;
                case ON_DESTROY:
                    disable();
                    mHandler.removeCallbacksAndMessages(null);
                    break;
            }
        });
    }

    public void start() {
        isStop = false;
        enable();
    }

    public void stop() {
        isStop = true;
        disable();
    }

    private void enable() {
        // Guards against registering twice when init and ON_RESUME both call enable.
        if (isEnable) {
            return;
        }
        isEnable = true;
        sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_UI);
        Uri uri = Settings.System.getUriFor(Settings.System.USER_ROTATION);
        contentResolver.registerContentObserver(uri, false, rotationObserver);
    }

    private void disable() {
        isEnable = false;
        sensorManager.unregisterListener(sensorListener);
        contentResolver.unregisterContentObserver(rotationObserver);
    }

    private volatile int lastSensorRotation = -1;

    private void applyRotation(int rotation) {
        int orientation;
        switch (rotation) {
            case Surface.ROTATION_90:
                orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                break;
            case Surface.ROTATION_270:
                orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                break;
            case Surface.ROTATION_0:
                orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                break;
            default:
                orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        }
        // ROTATION_180 and unknown values land here and leave the orientation alone.
        if (orientation == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
            return;
        }
        mActivity.setRequestedOrientation(orientation);
    }

    private static int calculateRotationFromAccelerometer(float[] values) {
        final float x = values[0];
        final float y = values[1];
        // Below 3 m/s² on both axes the device counts as flat, and -1 means no change. Example: x
        // = 0.5, y = 9.8 gives ROTATION_0; x = -9, y = 1 gives ROTATION_270.
        if (Math.abs(x) < 3.0f && Math.abs(y) < 3.0f) {
            return -1;
        } else if (Math.abs(y) > Math.abs(x)) {
            return y > 0.0f ? Surface.ROTATION_0 : Surface.ROTATION_180;
        } else {
            return x > 0.0f ? Surface.ROTATION_90 : Surface.ROTATION_270;
        }
    }

    /**
     * Field initializers run in declaration order before the constructor body, so mHandler exists
     * when this observer is built, and both listeners exist when init registers them.
     */
    private final ContentObserver rotationObserver = new ContentObserver(mHandler) {
        @Override
        public void onChange(boolean selfChange) {
            if (isStop) {
                return;
            }
            // A missing setting reads as 0, which is ROTATION_0 and so requests portrait.
            int rotation = Settings.System.getInt(contentResolver, Settings.System.USER_ROTATION, 0);
            applyRotation(rotation);
        }
    };
    private final SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            if (isStop) {
                return;
            }
            int rotation = calculateRotationFromAccelerometer(event.values);
            // ROTATION_180 is still recorded as the last value even though applyRotation ignores
            // it, so tilting back to the previous side applies that side again.
            if (rotation >= 0 && rotation != lastSensorRotation) {
                lastSensorRotation = rotation;
                applyRotation(rotation);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };
}
