/*
 * Callback that receives the new Android Configuration object after a change.
 */
package com.zalrolor.gba.emulator.interfaces;

import android.content.res.Configuration;

public interface OnConfigurationChangeListener {

    void onConfigurationChanged(Configuration newConfig);

}
