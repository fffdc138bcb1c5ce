/*
 * Pair of key callbacks, for press and for release, each returning a boolean.
 */
package com.zalrolor.gba.emulator.interfaces;

import android.view.KeyEvent;

public interface OnKeyEventListener {

    boolean onKeyDown(int keyCode, KeyEvent event);

    boolean onKeyUp(int keyCode, KeyEvent event);
}
