/*
 * Runtime state of one on-screen pad key: its type, the key codes it sends, its icon and hit
 * shape, and mutable touch tracking. The code constants equal Android's KeyEvent values, for
 * example KEYCODE_DPAD_UP = 19 and KEYCODE_BUTTON_A = 96.
 */
package com.zalrolor.gba.emulator.widget;

import android.graphics.Bitmap;

public class PadKeyConfig {

    public static final int PAD_KEY_CODE_UP = 19;
    public static final int PAD_KEY_CODE_DOWN = PAD_KEY_CODE_UP + 1;
    public static final int PAD_KEY_CODE_LEFT = PAD_KEY_CODE_UP + 2;
    public static final int PAD_KEY_CODE_RIGHT = PAD_KEY_CODE_UP + 3;

    public static final int PAD_KEY_CODE_A = 96;
    public static final int PAD_KEY_CODE_B = 97;
    public static final int PAD_KEY_CODE_X = 99;
    public static final int PAD_KEY_CODE_Y = 100;
    public static final int PAD_KEY_CODE_L1 = 102;
    public static final int PAD_KEY_CODE_R1 = 103;
    public static final int PAD_KEY_CODE_L2 = 104;
    public static final int PAD_KEY_CODE_R2 = 105;

    public static final int PAD_KEY_CODE_START = 108;
    public static final int PAD_KEY_CODE_SELECT = 109;

    public final PadKeyType type;
    public final int[] codes;
    /**
     * Starts as an empty array, so loops over it need no null check.
     */
    public PadKeyConfig[] brothers = new PadKeyConfig[0];
    public boolean isTouchDown = false;//是否按下
    /**
     * -1 while no pointer is holding the key.
     */
    public int pointerId = -1;
    public Bitmap icon;
    public ShapePath shapePath;
    /**
     * Null means no override is set.
     */
    public Integer customBaseLine = null;

    public PadKeyConfig(PadKeyType type, Bitmap icon, ShapePath shapePath, int... codes) {
        this.type = type;
        this.codes = codes;
        this.icon = icon;
        // A null shape is replaced by an empty RectPath, so shapePath is non-null after
        // construction. RectF.contains is false for an empty rect.
        this.shapePath = shapePath != null ? shapePath : new RectPath();
    }

    public PadKeyConfig setBrothers(PadKeyConfig... brothers) {
        this.brothers = brothers;
        return this;
    }

    public boolean hasKeyCode(int keyCode) {
        for (int code : codes) {
            if (code == keyCode)
                return true;
        }
        return false;
    }

    /**
     * A key is special if it has no codes or its first code is -1, for example new
     * PadKeyConfig(type, icon, null, -1).
     */
    public boolean isSpecial() {
        if (codes.length == 0) return true;
        return codes[0] == -1;
    }


}
