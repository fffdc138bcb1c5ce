/*
 * Confirm callback with no arguments, so it can be implemented with a lambda.
 */
package com.zalrolor.gba.emulator.interfaces;

public interface OnSureListener {

    void onSure();

}
