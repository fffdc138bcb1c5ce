/*
 * Callback for a long press on a pad key, with raw event coordinates.
 */
package com.zalrolor.gba.emulator.widget;

public interface OnPadLongClickListener {
    void onLongClick(PadKeyConfig config, float eventRawX, float eventRawY);
}
