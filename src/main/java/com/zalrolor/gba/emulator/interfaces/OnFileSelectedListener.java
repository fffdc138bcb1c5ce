/*
 * Selection callback that receives the chosen file as the app's XFile type.
 */
package com.zalrolor.gba.emulator.interfaces;

import com.zalrolor.gba.emulator.bean.XFile;

public interface OnFileSelectedListener {

    void onFileSelected(XFile file);

}
