/*
 * Orientation choices for the game screen, each wrapping an Android ActivityInfo orientation
 * constant in value and offering a display-name string resource. ordinalOf works on declaration
 * positions, not on these constants.
 */
package com.zalrolor.gba.emulator.bean;

import android.content.pm.ActivityInfo;

import com.zalrolor.gba.emulator.R;

public enum GameScreenOrientation {
    AUTO(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR),
    LANDSCAPE(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE),
    REVERSE_LANDSCAPE(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE),
    PORTRAIT(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT),
    SYSTEM_DEFAULT(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

    public final int value;

    GameScreenOrientation(int value) {
        this.value = value;
    }

    public int getNameRes() {
        switch (this) {
            case LANDSCAPE: return R.string.screen_orientation_landscape;
            case REVERSE_LANDSCAPE: return R.string.screen_orientation_reverse_landscape;
            case PORTRAIT: return R.string.screen_orientation_portrait;
            case SYSTEM_DEFAULT: return R.string.screen_orientation_system;
            case AUTO:
            default: return R.string.screen_orientation_auto_rotate;
        }
    }

    /**
     * Only the two landscape constants count; AUTO and SYSTEM_DEFAULT return false whatever way
     * the device is currently held.
     */
    public boolean isLandscape() {
        return this == LANDSCAPE || this == REVERSE_LANDSCAPE;
    }

    /**
     * Expects a position in declaration order, 0 to 4, not an ActivityInfo constant; 0 and any
     * out-of-range number give AUTO.
     */
    public static GameScreenOrientation ordinalOf(int value) {
        switch (value) {
            case 1: return LANDSCAPE;
            case 2: return REVERSE_LANDSCAPE;
            case 3: return PORTRAIT;
            case 4: return SYSTEM_DEFAULT;
            default:return AUTO;
        }
    }
}
