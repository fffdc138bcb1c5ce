/*
 * Shows three audio rows (sound on or off, volume and low latency), writes taps to AppSettings and
 * reports each change through mActivity.addChangedSetting. The volume and low latency rows are
 * enabled only while sound is on, both when the adapter is first built and after each toggle. The
 * volume dialog is created lazily once and then reused.
 */
package com.zalrolor.gba.emulator.fragment

import com.caltedex.tools.top.component.adapter.BaseRecyclerAdapter
import com.zalrolor.gba.emulator.R
import com.zalrolor.gba.emulator.adapter.SubSettingsAdapter
import com.zalrolor.gba.emulator.bean.SubSettingItem
import com.zalrolor.gba.emulator.dialog.SeekBarDialog
import com.zalrolor.gba.emulator.settings.AppSettings

class SettingsAudioFragment : BaseSettingsFragment<SubSettingItem>() {

    /**
     * These positions must match the item order in mAdapter.
     */
    companion object {
        private const val ITEM_ENABLE_SOUND = 0
        private const val ITEM_SOUND_VOLUME = 1
        private const val ITEM_SOUND_LOW_LATENCY = 2
    }


    private val mAdapter = lazy {
        val isEnableSound = AppSettings.isAudioEnabled
        SubSettingsAdapter(
            baseActivity, arrayOf(
                SubSettingItem(R.string.enable_sound, 0, isEnableSound),
                SubSettingItem(R.string.sound_volume).setEnable(isEnableSound),
                SubSettingItem(R.string.sound_low_latency, R.string.sound_low_latency_summary,
                    AppSettings.isAudioLowLatency).setEnable(isEnableSound)
            )
        )
    }


    override fun createContentAdapter(): BaseRecyclerAdapter<SubSettingItem> {
        return mAdapter.value
    }


    private val mAudioVolumeDialog = lazy {
        // The value passed to the sure listener is stored as the volume unchanged.
        SeekBarDialog(baseActivity, R.string.sound_volume, 100).apply {

            setOnSureListener { value ->
                AppSettings.audioVolume = value
                mActivity.addChangedSetting("audioVolume")
            }
        }
    }


    override fun onItemClick(data: SubSettingItem, position: Int) {
        when (position) {
            ITEM_ENABLE_SOUND -> {
                val isEnable = !AppSettings.isAudioEnabled
                AppSettings.isAudioEnabled = isEnable
                // The dependent rows follow the new sound flag.
                mAdapter.value.setItemEnable(ITEM_SOUND_VOLUME, isEnable)
                mAdapter.value.setItemEnable(ITEM_SOUND_LOW_LATENCY, isEnable)
                mActivity.addChangedSetting("audioVolume")
            }
            ITEM_SOUND_VOLUME -> {
                mAudioVolumeDialog.value.apply {
                    // Reloads the stored volume before each show, since the dialog instance is
                    // kept.
                    progress = AppSettings.audioVolume
                    show()
                }
            }
            ITEM_SOUND_LOW_LATENCY -> {
                AppSettings.isAudioLowLatency = !AppSettings.isAudioLowLatency
                mActivity.addChangedSetting("audioLowLatency")
            }
        }
    }


}
