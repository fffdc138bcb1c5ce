/*
 * Shows the about page by inflating a fixed layout as the fragment's content, with no state or
 * handlers of its own.
 */
package com.zalrolor.gba.emulator.fragment

import android.os.Bundle

import com.zalrolor.gba.emulator.R
import com.zalrolor.gba.emulator.activity.SettingsActivity
import com.zalrolor.gba.emulator.base.BaseFragment

class SettingsAboutFragment : BaseFragment<SettingsActivity>() {

    override fun onCreateView(savedInstanceState: Bundle?) {
        setContentView(R.layout.fragment_settings_about)
    }

}
