/*
 * Selection callback that passes a plain java.io.File rather than an XFile.
 */
package com.zalrolor.gba.emulator.interfaces;

import java.io.File;

public interface OnRomFileSelectedListener {

    void onFileSelected(File file);

}
