/*
 * Single-method, no-argument callback, so it can be implemented with a lambda.
 */
package com.zalrolor.gba.emulator.interfaces;

public interface OnCanceListener {

    /**
     * 取消时的回调
     */
    void onCancel();
}
