/*
 * Callbacks for pad key presses and releases, one call per key code.
 */
package com.zalrolor.gba.emulator.widget;

public interface OnInputListener {

    void onKeyDown(PadKeyConfig config, int key);

    void onKeyUp(PadKeyConfig config, int key, boolean cancel);

    default void onClick(float x, float y) {

    }

}
