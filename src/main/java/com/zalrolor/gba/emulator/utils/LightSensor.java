/*
 * Turns ambient light readings into a level from 0 to 10 and reports only changes to that level.
 * The activity's lifecycle drives sensor registration: ON_RESUME registers the listener, and
 * ON_PAUSE or ON_DESTROY unregisters it, unless start and stop have set a manual stop. Each
 * reading is smoothed, then mapped to a level. The callback then runs on the UI thread.
 */
package com.zalrolor.gba.emulator.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;

/**
 * 环境光传感器
 * <p> 目的：
 * <p> 该类只关心环境光强对应的电量级别，减少不必要的刷新
 */
public class LightSensor {
    public interface OnSolarLevelListener {
        void onSolarLevelChanged(int level);
    }

    /**
     * autoStart is inverted into the stop flag, so passing false leaves the sensor idle until
     * start is called.
     */
    public static LightSensor register(AppCompatActivity activity, boolean autoStart, OnSolarLevelListener listener) {
        return new LightSensor(activity, !autoStart, listener);
    }

    private final AppCompatActivity mActivity;
    private final LightSensor.OnSolarLevelListener onSolarLevelListener;

    /**
     * While true, lifecycle events and incoming readings are both ignored; only start clears it.
     */
    private boolean isStop;

    /**
     * Guards enable so repeated ON_RESUME events or start calls register the listener once.
     */
    private volatile boolean isEnable = false;
    private SensorManager sensorManager;
    private Sensor lightSensor;

    /**
     * A negative value means no reading has arrived yet, so the first sample seeds the filter.
     */
    private float lastLux = -1;
    private float alpha = 0.6f; // 低通滤波系数，可调
    /**
     * Starts at 0, so a first reading that maps to level 0 triggers no callback.
     */
    private int currentSolarLevel = 0;

    private LightSensor(AppCompatActivity activity, boolean stop, OnSolarLevelListener onSolarLevelListener) {
        this.mActivity = activity;
        this.onSolarLevelListener = onSolarLevelListener;
        this.isStop = stop;
        this.init();
    }

    private void init() {
        sensorManager = (SensorManager) this.mActivity.getSystemService(Context.SENSOR_SERVICE);
        lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        Lifecycle lifecycle = this.mActivity.getLifecycle();
        // If not stopped and the activity is already at least CREATED, registration happens now,
        // before the next ON_RESUME.
        if (!this.isStop && lifecycle.getCurrentState().isAtLeast(Lifecycle.State.CREATED)) {
            this.enable();
        }
        // The observer is added even when stopped, so a later start lets pause and resume events
        // take effect again.
        lifecycle.addObserver((LifecycleEventObserver) (source, event) -> {
            if (this.isStop) {
                return;
            }
            switch (event) {
                case ON_RESUME:
                    this.enable();
                    break;
                case ON_PAUSE:
                case ON_DESTROY:
                    this.disable();
                    break;
            }
        });
    }

    public void start() {
        this.isStop = false;
        this.enable();
    }

    public void stop() {
        this.isStop = true;
        this.disable();
    }

    private void enable() {
        if (this.isEnable) {
            return;
        }
        this.isEnable = true;
        sensorManager.registerListener(lightListener, lightSensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    private void disable() {
        this.isEnable = false;
        sensorManager.unregisterListener(lightListener);
    }


    private final SensorEventListener lightListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            if (isStop) {
                return;
            }

            float rawLux = event.values[0];

            // 初始化
            if (lastLux < 0) {
                // Seeding with the raw value keeps the first smoothed result equal to the raw
                // reading. Later, with alpha 0.6, a previous value of 1000 and a new reading of
                // 3000 give 0.6*3000 + 0.4*1000 = 2200.
                lastLux = rawLux;
            }

            // 低通滤波
            lastLux = alpha * rawLux + (1 - alpha) * lastLux;

            // 映射成电量级别
            int nextLevel = mapLuxToLevel(lastLux);
            // Only a change of level is reported, so small lux changes inside one 1000-lux band
            // cost nothing.
            if (nextLevel != currentSolarLevel) {
                currentSolarLevel = nextLevel;
                // 回调通知界面电量变化
                mActivity.runOnUiThread(() -> onSolarLevelListener.onSolarLevelChanged(currentSolarLevel));
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    // 光照强度 lux 映射到电量级别 0 ~ 10
    private static int mapLuxToLevel(float lux) {
        // lux 范围示例：0 (黑暗) ~ 10000+ (强光)
        // 映射到 11 个级别
        int level;
        // Examples: 2500 lux gives 2, 9999 gives 9, and any value from 10000 up gives 10.
        if (lux <= 0) {
            level = 0;
        } else if (lux >= 10000) {
            level = 10;
        } else {
            level = (int) (lux / 1000); // 每 1000 lux 对应一个级别
        }

        // These clamps repeat the bounds the branches above already enforce for in-range values.
        if (level < 0) level = 0;
        if (level > 10) level = 10;

        return level;
    }


}
