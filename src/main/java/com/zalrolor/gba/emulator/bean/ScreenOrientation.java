/*
 * Names the four display rotations and turns a Surface rotation constant into one of them.
 * isLandscape groups the two sideways rotations.
 */
package com.zalrolor.gba.emulator.bean;

import android.view.Surface;

/**
 * The display rotation, as reported by Display.getRotation().
 */
public enum ScreenOrientation {
    PORTRAIT,
    LANDSCAPE,
    REVERSE_PORTRAIT,
    REVERSE_LANDSCAPE;

    public boolean isLandscape() {
        return this == LANDSCAPE || this == REVERSE_LANDSCAPE;
    }

    /**
     * Maps Surface.ROTATION_0/90/180/270; other values give PORTRAIT.
     */
    public static ScreenOrientation valueOf(int rotation) {
        // This overload takes an int, so the enum's generated valueOf(String) by name still exists
        // beside it.
        switch (rotation) {
            case Surface.ROTATION_90: return LANDSCAPE;
            case Surface.ROTATION_180: return REVERSE_PORTRAIT;
            case Surface.ROTATION_270: return REVERSE_LANDSCAPE;
            case Surface.ROTATION_0:
            default: return PORTRAIT;
        }
    }
}
