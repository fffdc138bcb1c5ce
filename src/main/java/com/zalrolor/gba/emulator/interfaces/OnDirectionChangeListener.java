/*
 * Callback given one flag, true meaning horizontal, after a direction change.
 */
package com.zalrolor.gba.emulator.interfaces;

public interface OnDirectionChangeListener {

    void onDirectionChanged(boolean isHorizontal);

}
