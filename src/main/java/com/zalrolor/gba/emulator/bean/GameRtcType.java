/*
 * Real-time-clock override modes for a game, each with a stored integer code and a display-name
 * string resource. The codes equal the declaration order, so ordinalOf and valueOf map the same
 * way.
 */
package com.zalrolor.gba.emulator.bean;

import com.zalrolor.gba.emulator.R;

public enum GameRtcType {
    /* 游戏RTC类型：无*/
    NO_OVERRIDE(0),
    /* 游戏RTC类型：固定时间*/
    FIXED(1),
    /* 游戏RTC类型：从某个时间开始流逝*/
    FAKE_EPOCH(2);

    public final int value;

    GameRtcType(int value) {
        this.value = value;
    }

    public int getNameRes() {
        switch (this) {
            case FIXED: return R.string.rtc_type_fixed;
            case FAKE_EPOCH: return R.string.rtc_type_fake_epoch;
            case NO_OVERRIDE:
            default:
                return R.string.rtc_type_no_override;
        }
    }

    /**
     * Any int other than 1 or 2, including negatives, falls back to NO_OVERRIDE.
     */
    public static GameRtcType ordinalOf(int value) {
        switch (value) {
            case 1: return FIXED;
            case 2: return FAKE_EPOCH;
            default:return NO_OVERRIDE;
        }
    }

    /**
     * Overloads the enum's built-in valueOf(String) with an int lookup; unknown codes also give
     * NO_OVERRIDE.
     */
    public static GameRtcType valueOf(int value) {
        switch (value) {
            case 1: return FIXED;
            case 2: return FAKE_EPOCH;
            default:return NO_OVERRIDE;
        }
    }
}
