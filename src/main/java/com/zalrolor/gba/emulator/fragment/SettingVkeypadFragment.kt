/*
 * Lists the virtual keypad settings: five on/off flags, a transparency slider and an entry that
 * opens the layout editor. A toggle row flips its AppSettings flag and reports "layoutConfigs" to
 * the SettingsActivity. The transparency row opens a SeekBarDialog, built on first use, that
 * converts between slider values and stored opacity. The layout row records the changed keys and
 * then launches LayoutEditActivity for the current layout config.
 */
package com.zalrolor.gba.emulator.fragment

import android.content.Intent

import com.caltedex.tools.top.component.adapter.BaseRecyclerAdapter
import com.zalrolor.gba.emulator.R
import com.zalrolor.gba.emulator.activity.LayoutEditActivity
import com.zalrolor.gba.emulator.adapter.SubSettingsAdapter
import com.zalrolor.gba.emulator.bean.SubSettingItem
import com.zalrolor.gba.emulator.dialog.SeekBarDialog
import com.zalrolor.gba.emulator.settings.AppSettings

class SettingVkeypadFragment: BaseSettingsFragment<SubSettingItem>(){

    override fun createContentAdapter(): BaseRecyclerAdapter<SubSettingItem> {
        // Positions 0 to 6 here must stay in step with the companion constants that onItemClick
        // switches on.
        val items = arrayOf(
            SubSettingItem(
                R.string.enable_vibrator,
                R.string.enable_vibrator_summary,
                AppSettings.isPadVibratorEnable
            ),
            SubSettingItem(
                R.string.dpad_4_way,
                R.string.dpad_4_way_summary,
                AppSettings.isPadDpad4WayDisable
            ),
            SubSettingItem(
                R.string.dpad_ab_way,
                R.string.dpad_ab_way_summary,
                AppSettings.isPadDpadAbWayDisable
            ),
            SubSettingItem(
                R.string.dpad_h_ab_way,
                R.string.dpad_h_ab_way_summary,
                AppSettings.isPadDpadHAbWayDisable
            ),
            SubSettingItem(
                R.string.dpad_ablr_way,
                R.string.dpad_ablr_way_summary,
                AppSettings.isPadDpadAblrWayDisable
            ),
            SubSettingItem(R.string.controls_transparency),
            SubSettingItem(R.string.controls_layout)
        )
        return SubSettingsAdapter(mActivity, items)
    }

    /**
     * Every toggle reports the same "layoutConfigs" key, so any of the five flags marks the layout
     * config as changed.
     */
    override fun onItemClick(data: SubSettingItem, position: Int) {
        when (position){
            ITEM_ENABLE_VIBRATOR -> {
                AppSettings.isPadVibratorEnable = !AppSettings.isPadVibratorEnable
                mActivity.addChangedSetting("layoutConfigs")
            }
            ITEM_DPAD_4_WAY -> {
                AppSettings.isPadDpad4WayDisable = !AppSettings.isPadDpad4WayDisable
                mActivity.addChangedSetting("layoutConfigs")
            }
            ITEM_DPAD_AB_WAY -> {
                AppSettings.isPadDpadAbWayDisable = !AppSettings.isPadDpadAbWayDisable
                mActivity.addChangedSetting("layoutConfigs")
            }
            ITEM_DPAD_H_AB_WAY -> {
                AppSettings.isPadDpadHAbWayDisable = !AppSettings.isPadDpadHAbWayDisable
                mActivity.addChangedSetting("layoutConfigs")
            }
            ITEM_DPAD_ABLR_WAY -> {
                AppSettings.isPadDpadAblrWayDisable = !AppSettings.isPadDpadAblrWayDisable
                mActivity.addChangedSetting("layoutConfigs")
            }
            ITEM_CONTROLS_TRANSPARENCY -> {
                // Stored opacity is in steps of ten, and the slider shows its inverse as
                // transparency. For example, padOpacity 70 gives 70 / 10 = 7, so progress is 3.
                // Integer division drops the ones digit, so 75 also gives 3.
                val progress = 10 - AppSettings.padOpacity / 10
                transparencyDialog.setProgress(progress)
                transparencyDialog.show()
            }
            ITEM_CONTROLS_LAYOUT -> {
                toLayoutEditActivity()
            }
        }
    }

    //------------------------------------------ dialog -------------------------------------------

    private val transparencyDialog by lazy {
        val dialog = SeekBarDialog(baseActivity, R.string.controls_transparency, 10)
        dialog.setOnSureListener {
            // This inverts the mapping above: progress 3 gives (10 - 3) * 10 = 70. Saved opacity
            // is therefore always a multiple of ten.
            val opacity = (10 - it) * 10
            AppSettings.padOpacity = opacity
            mActivity.addChangedSetting("layoutOpacity")
        }
        dialog
    }

    private fun toLayoutEditActivity(){
        // Both keys are recorded before the editor starts, because startActivity here returns no
        // result to tell this fragment what was edited.
        mActivity.addChangedSetting("layoutConfigs", "viewport")
        val intent = Intent(mActivity, LayoutEditActivity::class.java)
        // The editor receives the active layout config name under the "configDirectoryName" extra.
        intent.putExtra("configDirectoryName", AppSettings.layoutConfigName)
        mActivity.startActivity(intent)
    }

    companion object{
        private const val ITEM_ENABLE_VIBRATOR = 0
        private const val ITEM_DPAD_4_WAY = 1
        private const val ITEM_DPAD_AB_WAY = 2
        private const val ITEM_DPAD_H_AB_WAY = 3
        private const val ITEM_DPAD_ABLR_WAY = 4
        private const val ITEM_CONTROLS_TRANSPARENCY = 5
        private const val ITEM_CONTROLS_LAYOUT = 6
    }

}
