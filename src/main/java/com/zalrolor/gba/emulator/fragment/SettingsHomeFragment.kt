/*
 * Lists the settings categories as menu rows with icons and, on a tap, asks the activity to switch
 * to the matching page.
 */
package com.zalrolor.gba.emulator.fragment

import com.caltedex.tools.top.component.adapter.BaseRecyclerAdapter
import com.zalrolor.gba.emulator.R
import com.zalrolor.gba.emulator.adapter.MyMenuItemAdapter
import com.zalrolor.gba.emulator.bean.MyMenuItem

class SettingsHomeFragment : BaseSettingsFragment<MyMenuItem>() {


    override fun createContentAdapter(): BaseRecyclerAdapter<MyMenuItem> {

        val options = arrayOf(
            MyMenuItem(R.string.settings_video, R.drawable.ic_settings_video),
            MyMenuItem(R.string.settings_audio, R.drawable.ic_settings_audio),
            MyMenuItem(R.string.settings_input, R.drawable.ic_settings_input),
            MyMenuItem(R.string.settings_layouts, R.drawable.ic_settings_layouts),
            MyMenuItem(R.string.settings_misc, R.drawable.ic_settings_misc),
            MyMenuItem(R.string.settings_advanced, R.drawable.ic_settings_advanced),
            MyMenuItem(R.string.settings_about, R.drawable.ic_settings_about),
        )

        return MyMenuItemAdapter(mActivity, options, R.layout.listitem_settings)
    }


    override fun onItemClick(data: MyMenuItem, position: Int) {
        // Pages are addressed one past the list position, so the video row at position 0 opens
        // page 1. The order of options must therefore match the page order.
        mActivity.selectPage(position + 1)
    }
}
