/*
 * Builds the miscellaneous settings screen, a list of thirteen rows, and routes each row click by
 * its position to a setting change. Each row's checked state and enabled flag come from
 * AppSettings when the adapter is first built. Toggle rows flip their AppSettings flag directly.
 * The fast-forward speed, trigger and sync-account rows open lazily created dialogs that write the
 * chosen value back. Two rows gate others through mAdapter: the sync switch enables the account
 * row, and auto-patch enables the UPS checksum row. Some changes are also reported to the host
 * activity by key through addChangedSetting.
 */
package com.zalrolor.gba.emulator.fragment

import com.caltedex.tools.top.component.adapter.BaseRecyclerAdapter
import com.zalrolor.gba.emulator.R
import com.zalrolor.gba.emulator.adapter.SubSettingsAdapter
import com.zalrolor.gba.emulator.bean.MyMenuItem
import com.zalrolor.gba.emulator.bean.SubSettingItem
import com.zalrolor.gba.emulator.dialog.RadioButtonDialog
import com.zalrolor.gba.emulator.dialog.SyncConfigDialog
import com.zalrolor.gba.emulator.ext.toShortString
import com.zalrolor.gba.emulator.settings.AppSettings
import com.zalrolor.gba.emulator.webdav.SardineHolder
import com.zalrolor.gba.emulator.webdav.WebDavServerConfig

class SettingsMiscFragment : BaseSettingsFragment<SubSettingItem>() {

    /**
     * The row constants are positions in mAdapter's array and must keep the same order as the
     * SubSettingItem list, because onItemClick, setItemEnable and setItemDescText address rows by
     * these indices alone.
     */
    companion object {
        private const val ITEM_ENABLE_SYNC = 0
        private const val ITEM_ENABLE_SYNC_CONFIG = 1
        private const val ITEM_ENABLE_CHEATS = 2
        private const val ITEM_AUTO_PATCH = 3
        private const val ITEM_UPS_CHECKSUMS = 4
        private const val ITEM_AUTO_LOAD_BATTERY_MEMORY = 5
        private const val ITEM_AUTO_SAVE = 6
        private const val ITEM_AUTO_LOAD = 7
        private const val ITEM_FASTFORWARD_SPEED = 8
        private const val ITEM_FASTFORWARD_TRIGGER = 9
        private const val ITEM_FASTFORWARD_SPEED_ICON = 10
        private const val ITEM_CONFIRM_ON_CLOSE = 11
        private const val ITEM_FULL_SCREEN_IMMERSIVE = 12
        /**
         * There are eight speeds, fastest first. The speed dialog shows them in this order and
         * maps a tapped row back by index. onItemClick finds the current row with indexOf, so a
         * stored speed must equal one of these floats exactly to be preselected.
         */
        private val SPEED_LIST = arrayListOf(16f, 8f, 4f, 3f, 2f, 1.5f, 0.5f, 0.2f)
    }

    /**
     * Built on first use, so the checked states, the sync account text and the enabled flags of
     * the account and UPS rows are read from AppSettings at that moment. After that, rows change
     * only through the adapter calls in onItemClick and the sync dialog callback.
     */
    private val mAdapter by lazy {
        SubSettingsAdapter(mActivity, arrayOf(
                SubSettingItem(R.string.enable_sync, R.string.enable_sync_summary,
                        AppSettings.isSyncEnable),
                SubSettingItem(R.string.enable_sync_config, getDisplayAccount())
                        .setEnable(AppSettings.isSyncEnable),
                SubSettingItem(R.string.enable_cheats, 0, AppSettings.isCheatsEnable),
                SubSettingItem(R.string.auto_patch, R.string.auto_patch_summary, AppSettings.isAutoPatch),
                SubSettingItem(R.string.ups_checksums,
                        0, AppSettings.isUpsChecksumsEnable)
                        .setEnable(AppSettings.isAutoPatch),
                SubSettingItem(R.string.auto_load_battery_memory, R.string.auto_load_battery_memory_summary,
                        AppSettings.isAutoBatteryEnabled),
                SubSettingItem(R.string.auto_save, R.string.auto_save_summary, AppSettings.isAutoSaveEnabled),
                SubSettingItem(R.string.auto_load, R.string.auto_load_summary, AppSettings.isAutoLoadEnabled),
                SubSettingItem(R.string.fastforward_speed),
                SubSettingItem(R.string.fastforward_trigger, R.string.fastforward_trigger_summary),
                SubSettingItem(R.string.fastforward_speed_icon, 0, AppSettings.isSpeedIconEnable),
                SubSettingItem(R.string.confirm_on_close, 0, AppSettings.isCloseConfirm),
                SubSettingItem(R.string.full_screen_immersive, R.string.full_screen_immersive_summary,
                        AppSettings.isImmersive)
        ))
    }

    private val speedDialog by lazy {
        val list = ArrayList<MyMenuItem>()
        for (speed in SPEED_LIST) {
            // One row per speed, in list order, so the tapped row index `position` indexes
            // SPEED_LIST directly.
            list.add(MyMenuItem("${speed.toShortString()}x"))
        }
        RadioButtonDialog(mActivity, list, R.string.fastforward_speed).apply {
            // Marks the tapped row, closes the dialog, then stores SPEED_LIST[position]; for
            // example, tapping the third row stores 4f.
            setOnItemClickListener { d, _, position ->
                (d as RadioButtonDialog).setSelectedPosition(position)
                d.dismiss()
                AppSettings.fastForwardSpeed = SPEED_LIST[position]
                mActivity.addChangedSetting("fastForwardSpeed")
            }
        }
    }

    private val speedTriggerDialog by lazy {
        val list = arrayListOf(
                MyMenuItem(R.string.fastforward_trigger_toggle),
                MyMenuItem(R.string.fastforward_trigger_hold)
        )
        RadioButtonDialog(mActivity, list, R.string.fastforward_trigger).apply {
            // Row order gives the stored value: 0 for toggle and 1 for hold. onItemClick passes
            // the same number back to setSelectedPosition before each show.
            setOnItemClickListener { d, _, position ->
                (d as RadioButtonDialog).setSelectedPosition(position)
                d.dismiss()
                AppSettings.fastForwardTrigger = position
            }
        }
    }

    private val syncConfigDialog by lazy {
        SyncConfigDialog(mActivity).apply {
            // After a save, the account row text is refreshed from the config passed to the
            // callback rather than reloaded through SardineHolder.
            setOnSavedCallback {
                mAdapter.setItemDescText(ITEM_ENABLE_SYNC_CONFIG, getDisplayAccount(it))
            }
        }
    }

    // Shows the configured account, or a hint when none is set.
    private fun getDisplayAccount(config: WebDavServerConfig = SardineHolder.getInstance().loadConfig(mActivity))
            = config.getAccount().ifEmpty { mActivity.getString(R.string.enable_sync_config_summary) }

    override fun createContentAdapter(): BaseRecyclerAdapter<SubSettingItem> = mAdapter

    /**
     * Branches are chosen by row position only. Toggles flip the AppSettings value itself, so the
     * row's own checked state is never read here.
     */
    override fun onItemClick(data: SubSettingItem, position: Int) {
        when (position) {
            ITEM_ENABLE_SYNC -> {
                AppSettings.isSyncEnable = !AppSettings.isSyncEnable
                // Keeps the account row usable only while sync is on, matching the initial
                // setEnable call in mAdapter.
                mAdapter.setItemEnable(ITEM_ENABLE_SYNC_CONFIG, AppSettings.isSyncEnable)
            }
            ITEM_ENABLE_SYNC_CONFIG -> {
                syncConfigDialog.show()
            }
            ITEM_ENABLE_CHEATS -> {
                AppSettings.isCheatsEnable = !AppSettings.isCheatsEnable
                mActivity.addChangedSetting("cheats")
            }
            ITEM_AUTO_PATCH -> {
                AppSettings.isAutoPatch = !AppSettings.isAutoPatch
                // The UPS checksum row follows auto-patch. Turning auto-patch off disables that
                // row but leaves isUpsChecksumsEnable unchanged.
                mAdapter.setItemEnable(ITEM_UPS_CHECKSUMS, AppSettings.isAutoPatch)
            }
            ITEM_UPS_CHECKSUMS -> {
                AppSettings.isUpsChecksumsEnable = !AppSettings.isUpsChecksumsEnable
            }
            ITEM_AUTO_LOAD_BATTERY_MEMORY -> {
                AppSettings.isAutoBatteryEnabled = !AppSettings.isAutoBatteryEnabled
            }
            ITEM_AUTO_SAVE -> {
                AppSettings.isAutoSaveEnabled = !AppSettings.isAutoSaveEnabled
            }
            ITEM_AUTO_LOAD -> {
                AppSettings.isAutoLoadEnabled = !AppSettings.isAutoLoadEnabled
            }
            ITEM_FASTFORWARD_SPEED -> {
                // indexOf returns -1 when the stored speed is not in SPEED_LIST, and that value is
                // passed to the dialog unchanged.
                speedDialog.setSelectedPosition(SPEED_LIST.indexOf(AppSettings.fastForwardSpeed))
                speedDialog.show()
            }
            ITEM_FASTFORWARD_TRIGGER -> {
                speedTriggerDialog.setSelectedPosition(AppSettings.fastForwardTrigger)
                speedTriggerDialog.show()
            }
            ITEM_FASTFORWARD_SPEED_ICON -> {
                AppSettings.isSpeedIconEnable = !AppSettings.isSpeedIconEnable
                // Reported under the same key the speed dialog uses for a speed change.
                mActivity.addChangedSetting("fastForwardSpeed")
            }
            ITEM_CONFIRM_ON_CLOSE -> {
                AppSettings.isCloseConfirm = !AppSettings.isCloseConfirm
            }
            ITEM_FULL_SCREEN_IMMERSIVE -> {
                AppSettings.isImmersive = !AppSettings.isImmersive
                mActivity.addChangedSetting("isImmersive")
            }
        }
    }
}
