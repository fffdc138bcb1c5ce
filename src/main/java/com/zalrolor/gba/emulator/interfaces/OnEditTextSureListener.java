/*
 * Confirm callback that passes the dialog together with the entered text.
 */
package com.zalrolor.gba.emulator.interfaces;

import android.app.Dialog;

public interface OnEditTextSureListener {

    void onSure(Dialog dialog, String text);

}
