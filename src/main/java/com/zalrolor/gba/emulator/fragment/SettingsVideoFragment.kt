/*
 * Builds the video settings screen of five rows and routes each row click to one of three kinds of
 * action. The stretch row flips its flag directly, the screen size row launches the layout editor,
 * and the other three rows open lazily created dialogs for orientation, frame skips and shader.
 * Each dialog is preset from the current AppSettings value just before it is shown. When the user
 * confirms, the dialog writes the new value back and reports a change key to the host activity
 * through addChangedSetting. The enum-backed dialogs list their values in declaration order, so a
 * row index and an enum ordinal are interchangeable.
 */
package com.zalrolor.gba.emulator.fragment

import android.content.Intent
import com.caltedex.tools.top.component.adapter.BaseRecyclerAdapter
import com.zalrolor.gba.emulator.R
import com.zalrolor.gba.emulator.activity.LayoutEditActivity
import com.zalrolor.gba.emulator.adapter.SubSettingsAdapter
import com.zalrolor.gba.emulator.bean.GameScreenOrientation
import com.zalrolor.gba.emulator.bean.MyMenuItem
import com.zalrolor.gba.emulator.bean.MyShader
import com.zalrolor.gba.emulator.bean.SubSettingItem
import com.zalrolor.gba.emulator.dialog.RadioButtonDialog
import com.zalrolor.gba.emulator.dialog.SeekBarDialog
import com.zalrolor.gba.emulator.settings.AppSettings

class SettingsVideoFragment : BaseSettingsFragment<SubSettingItem>() {

    companion object {
        /**
         * These are positions in the array built by createContentAdapter, and their order must
         * match it.
         */
        private const val ITEM_STRETCH_TO_FIT = 0
        private const val ITEM_SCREEN_SIZE = 1
        private const val ITEM_SCREEN_ORIENTATION = 2
        private const val ITEM_MAX_FRAME_SKIPS = 3
        private const val ITEM_SHADER = 4
    }

    /**
     * Returns a new adapter on every call, with the stretch row's checked state read from
     * AppSettings at that time.
     */
    override fun createContentAdapter(): BaseRecyclerAdapter<SubSettingItem>
            = SubSettingsAdapter(mActivity, arrayOf(
                SubSettingItem(R.string.stretch_to_fit, R.string.stretch_to_fit_summary,
                        AppSettings.isStretchToFit),
                SubSettingItem(R.string.screen_size),
                SubSettingItem(R.string.screen_orientation),
                SubSettingItem(R.string.max_frame_skips, R.string.max_frame_skips_summary),
                SubSettingItem(R.string.shader, R.string.shader_summary)
            ))

    private val screenOrientationDialog by lazy {
        val list = ArrayList<MyMenuItem>()
        // Rows follow the enum's declaration order, so row index equals ordinal.
        // ordinalOf(position) below and `.ordinal` in onItemClick rely on that.
        for (orientation in GameScreenOrientation.values()) {
            list.add(MyMenuItem(orientation.nameRes))
        }
        RadioButtonDialog(getBaseActivity(), list, R.string.screen_orientation).apply {
            setOnItemClickListener { d, _, position ->
                (d as RadioButtonDialog).setSelectedPosition(position)
                d.dismiss()
                AppSettings.gameScreenOrientation = GameScreenOrientation.ordinalOf(position)
                mActivity.addChangedSetting("screenOrientation")
            }
        }
    }

    /**
     * Uses the same index-to-ordinal scheme as the orientation dialog. Rows follow
     * MyShader.values(), a tap is turned back into a shader by ordinalOf, and onItemClick
     * preselects the row with .ordinal.
     */
    private val shaderDialog by lazy {
        val list = ArrayList<MyMenuItem>()
        for (shader in MyShader.values()) {
            list.add(MyMenuItem(shader.nameRes))
        }
        RadioButtonDialog(getBaseActivity(), list, R.string.shader).apply {
            setOnItemClickListener { d, _, position ->
                (d as RadioButtonDialog).setSelectedPosition(position)
                d.dismiss()
                AppSettings.myShader = MyShader.ordinalOf(position)
                mActivity.addChangedSetting("shader")
            }
        }
    }

    private val maxFrameSkipsDialog by lazy {
        SeekBarDialog(mActivity, R.string.max_frame_skips, 10).apply {
            // The value passed to the listener is stored as it is. onItemClick sets the bar to the
            // current maxFrameSkips before each show.
            setOnSureListener {
                AppSettings.maxFrameSkips = it
                mActivity.addChangedSetting("maxFrameSkips")
            }
        }
    }

    override fun onItemClick(data: SubSettingItem, position: Int) {
        when (position) {
            ITEM_STRETCH_TO_FIT -> {
                AppSettings.isStretchToFit = !AppSettings.isStretchToFit
                mActivity.addChangedSetting("isStretchToFit")
            }
            ITEM_SCREEN_SIZE -> {
                toLayoutEditActivity()
            }
            ITEM_SCREEN_ORIENTATION -> {
                screenOrientationDialog.setSelectedPosition(AppSettings.gameScreenOrientation.ordinal)
                screenOrientationDialog.show()
            }
            ITEM_MAX_FRAME_SKIPS -> {
                maxFrameSkipsDialog.setProgress(AppSettings.maxFrameSkips)
                maxFrameSkipsDialog.show()
            }
            ITEM_SHADER -> {
                shaderDialog.setSelectedPosition(AppSettings.myShader.ordinal)
                shaderDialog.show()
            }
        }
    }

    private fun toLayoutEditActivity() {
        // Records the layoutConfigs and viewport keys before launching, whether or not anything is
        // changed in the editor.
        mActivity.addChangedSetting("layoutConfigs", "viewport")
        val intent = Intent(mActivity, LayoutEditActivity::class.java)
        // The editor receives the current layout config name under the extra key
        // configDirectoryName.
        intent.putExtra("configDirectoryName", AppSettings.layoutConfigName)
        mActivity.startActivity(intent)
    }
}
