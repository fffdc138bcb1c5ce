/*
 * Shows two cartridge feature settings: a rumble toggle and a chooser for the solar sensor level.
 * A tap on the rumble row flips the stored flag. A tap on the solar row opens a radio dialog,
 * built on first use and preselected at the current level. Picking an entry stores the matching
 * level. Each change is written to AppSettings and its key is reported to the hosting
 * SettingsActivity through addChangedSetting.
 */
package com.zalrolor.gba.emulator.fragment

import com.caltedex.tools.top.component.adapter.BaseRecyclerAdapter
import com.zalrolor.gba.emulator.R
import com.zalrolor.gba.emulator.adapter.SubSettingsAdapter
import com.zalrolor.gba.emulator.bean.MyMenuItem
import com.zalrolor.gba.emulator.bean.SolarSensorLevel
import com.zalrolor.gba.emulator.bean.SubSettingItem
import com.zalrolor.gba.emulator.dialog.RadioButtonDialog
import com.zalrolor.gba.emulator.settings.AppSettings

class SettingCartFeaturesFragment : BaseSettingsFragment<SubSettingItem>() {

    override fun createContentAdapter(): BaseRecyclerAdapter<SubSettingItem> {
        // The array order defines the positions that onItemClick receives: index 0 is rumble and
        // index 1 is solar, matching the companion constants.
        val items = arrayOf(
            SubSettingItem(R.string.enable_rumble, 0, AppSettings.isRumbleEnabled),
            SubSettingItem(R.string.solar_emulation)
        )
        return SubSettingsAdapter(mActivity, items)
    }

    override fun onItemClick(data: SubSettingItem, position: Int) {
        when (position) {
            ITEM_RUMBLE -> {
                AppSettings.isRumbleEnabled = !AppSettings.isRumbleEnabled
                mActivity.addChangedSetting("isRumbleEnabled")
            }
            ITEM_SOLAR_EMULATION -> {
                // Dialog entries follow enum order, so a level's ordinal is also its row in the
                // dialog.
                solarEmulationDialog.setSelectedPosition(AppSettings.solarSensorLevel.ordinal)
                solarEmulationDialog.show()
            }
        }
    }

    //------------------------------------------- dialog ------------------------------------------

    private val solarEmulationDialog by lazy {
        val items = mutableListOf<MyMenuItem>()
        // One entry is added per level in declaration order, so a dialog position maps straight
        // back through ofOrdinal.
        for (level in SolarSensorLevel.values()) {
            items.add(MyMenuItem(level.getDesc(baseActivity)))
        }
        RadioButtonDialog(baseActivity, items, R.string.solar_emulation).apply {
            setOnItemClickListener { _, _, position ->
                setSelectedPosition(position)
                dismiss()

                // For example, picking the third row stores the level whose ordinal is 2.
                val selectedLevel = SolarSensorLevel.ofOrdinal(position)
                AppSettings.solarSensorLevel = selectedLevel
                mActivity.addChangedSetting("solar")
            }
        }
    }

    companion object {
        private const val ITEM_RUMBLE = 0
        private const val ITEM_SOLAR_EMULATION = 1
    }
}
