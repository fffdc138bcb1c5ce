/*
 * Confirm callback with no dialog argument that delivers one chosen integer.
 */
package com.zalrolor.gba.emulator.interfaces;

public interface OnIntSureListener {

    void onSure(int number);

}
