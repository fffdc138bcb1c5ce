/*
 * Pairs a portrait fraction with a landscape fraction; in each constant the landscape value is 0.2
 * below the portrait one.
 */
package com.zalrolor.gba.emulator.bean;

public enum DialogWidthType {
    WIDTH_90(0.9f, 0.7f),
    WIDTH_85(0.85f, 0.65f),
    WIDTH_80(0.8f, 0.6f),
    WIDTH_75(0.75f, 0.55f),
    WIDTH_70(0.7f, 0.5f),
    ;

    public final float portrait;
    public final float landscape;

    DialogWidthType(float portrait, float landscape) {
        this.portrait = portrait;
        this.landscape = landscape;
    }
}
