/*
 * Builds the advanced settings list (CPU core info, BIOS use, boot and file, save type, RTC type,
 * and RTC date and time) and turns taps on it into writes to AppSettings. The adapter and the two
 * radio dialogs are lazy, so each is built once on first use and then reused. Row positions are
 * fixed by the ITEM_ constants, which must stay in step with the array order in mAdapter. The RTC
 * helpers keep the date and time rows' enabled state and text in line with the stored RTC type and
 * timestamp. Most changes are reported through mActivity.addChangedSetting under a string key.
 */
package com.zalrolor.gba.emulator.fragment

import com.caltedex.tools.top.component.adapter.BaseRecyclerAdapter
import com.caltedex.tools.top.component.wheel.DatePickerDialog
import com.caltedex.tools.top.component.wheel.TimePickerDialog
import com.zalrolor.gba.emulator.R
import com.zalrolor.gba.emulator.activity.FileBrowserActivity
import com.zalrolor.gba.emulator.adapter.SubSettingsAdapter
import com.zalrolor.gba.emulator.bean.GameRtcType
import com.zalrolor.gba.emulator.bean.GameSaveType
import com.zalrolor.gba.emulator.bean.MyMenuItem
import com.zalrolor.gba.emulator.bean.SubSettingItem
import com.zalrolor.gba.emulator.dialog.RadioButtonDialog
import com.zalrolor.gba.emulator.settings.AppSettings
import java.util.Calendar

/**
 * 高级设置
 */
class SettingsAdvancedFragment : BaseSettingsFragment<SubSettingItem>() {

    /**
     * Row positions in the adapter array; reordering the items without changing these makes clicks
     * and enable updates hit the wrong row.
     */
    companion object {
        private const val ITEM_CORE = 0
        private const val ITEM_USE_BIOS = 1
        private const val ITEM_BOOT_BIOS = 2
        private const val ITEM_BIOS_FILE = 3
        private const val ITEM_SAVE_TYPE = 4
        private const val ITEM_RTC_TYPE = 5
        private const val ITEM_RTC_DATE_SET = 6
        private const val ITEM_RTC_TIME_SET = 7
    }


    /**
     * Reads the BIOS and core settings once, on first access. The boot and file rows start enabled
     * only if BIOS use is on, and the core row has no branch in onItemClick.
     */
    private val mAdapter = lazy {
        val isUseBios = AppSettings.isUseBios
        val coreInfo = AppSettings.coreInfo
        SubSettingsAdapter(
            baseActivity, arrayOf(

                SubSettingItem(R.string.cpu_core, coreInfo.name + " " + coreInfo.version),

                SubSettingItem(R.string.use_bios, R.string.use_bios_summary, isUseBios),
                SubSettingItem(R.string.boot_bios, R.string.boot_bios_summary, AppSettings.isBootBios).setEnable(isUseBios),
                SubSettingItem(R.string.bios_file, AppSettings.biosFilePath).setEnable(isUseBios),

                SubSettingItem(R.string.save_type),
                SubSettingItem(R.string.rtc_type),
                SubSettingItem(R.string.rtc_date_set),
                SubSettingItem(R.string.rtc_time_set),

                )
        )
    }


    /**
     * Options are added in GameSaveType.values() order, so a list position equals the enum ordinal
     * that onItemClick preselects and that ordinalOf maps back on a pick.
     */
    private val saveTypeDialog = lazy {
        val items = arrayListOf<MyMenuItem>()
        for (type in GameSaveType.values()) {
            items.add(MyMenuItem(type.nameRes))
        }
        RadioButtonDialog(baseActivity, items, R.string.save_type).apply {
            setOnItemClickListener { dialog, data, position ->
                (dialog as RadioButtonDialog).setSelectedPosition(position)
                dialog.dismiss()
                AppSettings.saveDataType = GameSaveType.ordinalOf(position)
            }
        }
    }


    /**
     * Seeds the RTC rows' enabled state and date and time text from the stored RTC type before
     * returning the adapter; both helpers read mAdapter.value, so the lazy adapter is built here
     * on the first call.
     */
    override fun createContentAdapter(): BaseRecyclerAdapter<SubSettingItem> {
        val rtcType = AppSettings.rtcType
        updateItemEnableOfRtcType(rtcType)
        updateItemTimeOfRtcType(rtcType)

        return mAdapter.value
    }


    /**
     * Uses the same position-to-ordinal scheme as the save type dialog. A pick also enables or
     * disables the date and time rows and refreshes their text for the new type.
     */
    private val rtcTypeDialog = lazy {
        val items = arrayListOf<MyMenuItem>()
        for (type in GameRtcType.values()) {
            items.add(MyMenuItem(type.nameRes))
        }
        RadioButtonDialog(mActivity, items, R.string.rtc_type).apply {
            setOnItemClickListener { dialog, data, position ->
                (dialog as RadioButtonDialog).setSelectedPosition(position)
                dialog.dismiss()
                val type = GameRtcType.ordinalOf(position)
                AppSettings.rtcType = type
                updateItemEnableOfRtcType(type)
                updateItemTimeOfRtcType(type)
                mActivity.addChangedSetting("rtcType")
            }
        }
    }


    /**
     * 根据RTC的类型，决定 时间选择的item是否可用
     */
    private fun updateItemEnableOfRtcType(gameRtcType: GameRtcType) {
        // Both rows are disabled only for NO_OVERRIDE; every other type keeps them usable.
        mAdapter.value.setItemEnable(ITEM_RTC_DATE_SET, gameRtcType != GameRtcType.NO_OVERRIDE)
        mAdapter.value.setItemEnable(ITEM_RTC_TIME_SET, gameRtcType != GameRtcType.NO_OVERRIDE)
    }


    /**
     * Returns the stored timestamp for FIXED or FAKE_EPOCH and 0 for any other type. A 0, whether
     * from another type or an unset value, becomes the current time, so NO_OVERRIDE and FIXED with
     * rtcFixedTime still 0 both show now.
     */
    private fun getTimeOfRtcType(gameRtcType: GameRtcType): Long {
        var time = when (gameRtcType) {
            GameRtcType.FIXED -> AppSettings.rtcFixedTime    // 固定时间戳
            GameRtcType.FAKE_EPOCH -> AppSettings.rtcFakeTime
            else -> 0L
        }
        if (time == 0L) {
            time = System.currentTimeMillis()
        }
        return time
    }


    /**
     * The same timestamp feeds both rows, formatted once as a date with weekday and once as a
     * time.
     */
    private fun updateItemTimeOfRtcType(gameRtcType: GameRtcType) {
        val time = getTimeOfRtcType(gameRtcType)
        mAdapter.value.setItemDescText(ITEM_RTC_DATE_SET,
            getString(R.string.format_date_week, time))
        mAdapter.value.setItemDescText(ITEM_RTC_TIME_SET,
            getString(R.string.format_time, time))
    }


    /**
     * Boolean rows flip the value stored in AppSettings on each tap.
     */
    override fun onItemClick(data: SubSettingItem, position: Int) {
        when (position) {
            ITEM_USE_BIOS -> {
                val useBios = !AppSettings.isUseBios
                AppSettings.isUseBios = useBios
                // The boot and file rows follow the new BIOS flag.
                mAdapter.value.setItemEnable(ITEM_BOOT_BIOS, useBios)
                mAdapter.value.setItemEnable(ITEM_BIOS_FILE, useBios)
                mActivity.addChangedSetting("isUseBios")
            }
            ITEM_BOOT_BIOS -> {
                AppSettings.isBootBios = !AppSettings.isBootBios
                mActivity.addChangedSetting("isBootBios")
            }
            ITEM_BIOS_FILE -> {
                FileBrowserActivity.toSelectBiosFile(mActivity)
            }
            ITEM_SAVE_TYPE -> {
                // Preselects the stored type every time, since the dialog instance is reused.
                saveTypeDialog.value.setSelectedPosition(AppSettings.saveDataType.ordinal)
                saveTypeDialog.value.show()
            }
            ITEM_RTC_TYPE -> {
                rtcTypeDialog.value.apply {
                    setSelectedPosition(AppSettings.rtcType.ordinal)
                    show()
                }
            }
            ITEM_RTC_DATE_SET -> {
                toPickerDate()
            }
            ITEM_RTC_TIME_SET -> {
                toPickerTime()
            }
        }
    }


    override fun onActivityBetterResult(requestId: Long, results: HashMap<String, Any>) {
        // Results without a String under filePath are ignored. requestId is not checked, so any
        // result carrying that key sets the BIOS path.
        val filePath = results["filePath"] as? String ?: return
        AppSettings.biosFilePath = filePath
        mAdapter.value.setItemDescText(ITEM_BIOS_FILE, filePath)

    }


    /**
     * 跳转到日期选择器
     */
    private fun toPickerDate() {
        val c = Calendar.getInstance()
        val rtcType = AppSettings.rtcType
        // 默认使用当前RTC类型对应的时间，未设置时使用当前时间
        c.timeInMillis = getTimeOfRtcType(rtcType)

        DatePickerDialog(mActivity).apply {
            setTitleText(mActivity.getString(R.string.rtc_date_set))
            // Selectable dates run from ten years before now to ten years after, with the current
            // RTC timestamp as the initial value.
            val startTime = Calendar.getInstance().run {
                add(Calendar.YEAR, -10)
                timeInMillis
            }
            val endTime = Calendar.getInstance().run {
                add(Calendar.YEAR, 10)
                timeInMillis
            }

            setRange(startTime, endTime, c.timeInMillis)

            // Only year, month and day change on c, so the time of day from the stored timestamp
            // is kept. The picked month is reduced by one because Calendar months start at 0, so a
            // pick of 3 is stored as 2.
            setOnDatePickedListener { year, month, dayOfMonth ->
                c.set(Calendar.YEAR, year)
                c.set(Calendar.MONTH, month - 1)
                c.set(Calendar.DAY_OF_MONTH, dayOfMonth)
                val time = c.timeInMillis
                // rtcType was read when the picker opened, and any type other than FIXED writes
                // rtcFakeTime.
                if (rtcType == GameRtcType.FIXED) {
                    AppSettings.rtcFixedTime = time
                } else {
                    AppSettings.rtcFakeTime = time
                }
                updateItemTimeOfRtcType(rtcType)
                mActivity.addChangedSetting("rtcType")
            }
            show()
        }
    }


    /**
     * Opens a time picker preset to the hours, minutes and seconds of the stored RTC timestamp, or
     * of the current time when none applies.
     */
    private fun toPickerTime() {
        val c = Calendar.getInstance()
        val rtcType = AppSettings.rtcType
        c.timeInMillis = getTimeOfRtcType(rtcType)

        TimePickerDialog(mActivity).apply {
            setTitleText(mActivity.getString(R.string.rtc_time_set))
            setTime(
                c.get(Calendar.HOUR_OF_DAY),
                c.get(Calendar.MINUTE),
                c.get(Calendar.SECOND)
            )
            // Only hour, minute and second change, so the stored date is kept. The result goes to
            // the same field, chosen by RTC type, as in toPickerDate.
            setOnTimePickedListener { h, m, s ->
                c.set(Calendar.HOUR_OF_DAY, h)
                c.set(Calendar.MINUTE, m)
                c.set(Calendar.SECOND, s)
                val time = c.timeInMillis
                if (rtcType == GameRtcType.FIXED) {
                    AppSettings.rtcFixedTime = time
                } else {
                    AppSettings.rtcFakeTime = time
                }
                updateItemTimeOfRtcType(rtcType)
                mActivity.addChangedSetting("rtcType")
            }
            show()
        }
    }

}
