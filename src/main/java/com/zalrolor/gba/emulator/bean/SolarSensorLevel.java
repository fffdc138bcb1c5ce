/*
 * Maps each solar sensor option to a value, 0 to 10 being brightness levels and negatives the
 * sensor and volume-button modes, and gives its display text.
 */
package com.zalrolor.gba.emulator.bean;

import android.content.Context;

import com.zalrolor.gba.emulator.R;

/**
 * 备注：太阳传感器的亮度等级对应的值
 */

public enum SolarSensorLevel {
    /**
     * ofOrdinal matches declaration position, so SENSOR is ordinal 1 and BUTTON ordinal 2.
     */
    LVL_0(0),
    SENSOR(-1),
    BUTTON(-2),
    LVL_1(1),
    LVL_2(2),
    LVL_3(3),
    LVL_4(4),
    LVL_5(5),
    LVL_6(6),
    LVL_7(7),
    LVL_8(8),
    LVL_9(9),
    LVL_10(10),
    ;


    public final int value;

    SolarSensorLevel(int value) {
        this.value = value;
    }

    // 返回该等级的描述文字
    public String getDesc(Context context) {
        // Every value below -1 gets the volume-button text.
        if (this.value < 0) {
            if (this.value == -1) {
                return context.getString(R.string.solar_type_sensor);
            } else {
                return context.getString(R.string.solar_type_volume_button);
            }
        }
        return context.getString(R.string.solar_type_level_n, this.value);
    }

    public static SolarSensorLevel ofOrdinal(int ordinal) {
        for (SolarSensorLevel value : values()) {
            if (value.ordinal() == ordinal) return value;
        }
        // An out-of-range ordinal falls back to LVL_0.
        return LVL_0;
    }
}
