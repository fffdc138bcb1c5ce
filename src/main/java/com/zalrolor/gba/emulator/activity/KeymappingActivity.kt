/*
 * Lets the user edit one key-mapping profile by binding each game button or pad function to a
 * physical key. onCreate loads the profile named by the "configDirectoryName" extra into two
 * mirrored maps: pcKeymapping (physical key to game key) and gameKeymapping (game key to physical
 * key). The list rows are built from gameKeymapping. Tapping a row stores it in selectedItem and
 * opens the input dialog, whose confirm handler updates both maps together and refreshes that row.
 * The reset dialog replaces both maps with the defaults, and onPause writes pcKeymapping back
 * through KeymappingUtils.
 */
package com.zalrolor.gba.emulator.activity

import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalrolor.gba.emulator.R
import com.zalrolor.gba.emulator.adapter.SubSettingsAdapter
import com.zalrolor.gba.emulator.base.BaseActivity
import com.zalrolor.gba.emulator.bean.KeyMappingConfig
import com.zalrolor.gba.emulator.bean.SubSettingItem
import com.zalrolor.gba.emulator.dialog.KeyMappingInputDialog
import com.zalrolor.gba.emulator.dialog.YesnoDialog
import com.zalrolor.gba.emulator.utils.KeymappingUtils
import com.zalrolor.gba.emulator.widget.PadKeyType
import java.util.HashMap

class KeymappingActivity : BaseActivity() {
    /**
     * Loaded in onCreate; the !! uses here and in saveKeymappingConfig depend on that load having
     * happened.
     */
    private var mConfig: KeyMappingConfig? = null
    /**
     * The row last tapped; the dialog's confirm handler reads it with !!, so the dialog must only
     * be shown after a click has set it.
     */
    private var selectedItem: MappingItem? = null

    /**
     * 公共按键映射 <游戏定义键, 手机定义键>
     */
    private val gameKeymapping = HashMap<Int, Int>()

    /**
     * The inverse of gameKeymapping and the map that gets saved; it is a var because reset swaps
     * in a fresh map, while gameKeymapping is cleared and refilled in place.
     */
    private var pcKeymapping = HashMap<Int, Int>()

    /** 设置按键的Adapter */
    private val mAdapter by lazy { SubSettingsAdapter(this, initMappingItems()) }

    /** 按键输入对话框 */
    private val keyMappingInputDialog by lazy {
        KeyMappingInputDialog(this).apply {
            setOnSureListener { keyCode ->
                var isConflict = true
                // The run block lets the conflict branch leave the whole listener with
                // return@setOnSureListener, so on a conflict the dialog stays open and the row is
                // not updated.
                run {
                    // 0 表示解除绑定
                    if (keyCode == 0) {
                        // Unbinding removes both directions; the row then gets key code 0 through
                        // setPcKeyCode below.
                        gameKeymapping.remove(selectedItem!!.gameKeyCode)
                        pcKeymapping.remove(selectedItem!!.pcKeyCode)
                    } else if (!pcKeymapping.containsKey(keyCode) /* 如果未被占用 */
                        || pcKeymapping[keyCode] == selectedItem!!.gameKeyCode /* 如果本项之前是此键 */
                    ) {
                        // The item's previous physical key is dropped first, or it would still
                        // point at this game key. For example, if A is bound to 30 and the user
                        // presses an unused 31, 30 is removed, gameKeymapping[A] becomes 31 and
                        // pcKeymapping[31] becomes A; if 31 already belonged to B, the conflict
                        // toast shows and neither map changes.
                        pcKeymapping.remove(selectedItem!!.pcKeyCode)
                        gameKeymapping[selectedItem!!.gameKeyCode] = keyCode
                        pcKeymapping[keyCode] = selectedItem!!.gameKeyCode
                    } else {
                        val keyConflictTips =
                            getString(R.string.key_conflict_tips, getString(selectedItem!!.titleResId))
                        toastBottom(keyConflictTips)
                        return@setOnSureListener
                    }

                    isConflict = false
                }

                if (!isConflict) {
                    dismiss()
                    // The row text is recomputed from the new code before the adapter redraws the
                    // row.
                    selectedItem!!.setPcKeyCode(keyCode)
                    mAdapter.notifyItemsChanged(selectedItem)
                }
            }
        }
    }

    /** 重置按键映射的确认对话框 */
    private val resetConfirmDialog by lazy {
        YesnoDialog.Builder(this)
            .setTitle(R.string.reset)
            .setContent(R.string.confirm_reset_keymapping)
            .build()
            .apply {
                setOnSureListener {
                    // A new map is filled from DEF_KEYMAPPING so later edits do not write into the
                    // defaults map, and gameKeymapping is rebuilt as its inverse before
                    // initMappingItems reads it.
                    pcKeymapping = HashMap<Int, Int>().apply {
                        putAll(KeymappingUtils.DEF_KEYMAPPING)
                    }.also {
                        gameKeymapping.clear()
                        it.forEach { gameKeymapping[it.value] = it.key }
                    }

                    // Rows must be rebuilt after both maps are reset, since each row reads its key
                    // from gameKeymapping only when it is constructed.
                    mAdapter.setDataList(initMappingItems())
                    dismiss()
                }
            }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_keymapping)
        val configDirectoryName = intent.getStringExtra("configDirectoryName")
        // Without a profile directory there is nothing to edit; finishing inside onCreate goes
        // straight to onDestroy, so onPause never saves with a null mConfig.
        if (configDirectoryName.isNullOrEmpty()) {
            finish()
            return
        }
        mConfig = KeymappingUtils.loadKeymappingConfig(this, configDirectoryName)
        // If two physical keys point at the same game key, the one iterated last wins in
        // gameKeymapping.
        pcKeymapping = HashMap<Int, Int>().apply {
            putAll(mConfig!!.keymapping)
        }.also {
            it.forEach { gameKeymapping[it.value] = it.key }
        }

        val rvKeys = findViewById<RecyclerView>(R.id.rv_keys)
        val tvTitle = findViewById<TextView>(R.id.tv_title)

        tvTitle.text = getString(R.string.keymapping_profile_n, mConfig!!.name)
        rvKeys.layoutManager = LinearLayoutManager(this)
        rvKeys.adapter = mAdapter


        // The click sets selectedItem before the dialog is shown, which the confirm handler relies
        // on.
        mAdapter.setOnItemClickListener { data, _ ->
            selectedItem = data as MappingItem
            keyMappingInputDialog.setTitle(getString(R.string.key_input_title, getString(data.titleResId)))
            keyMappingInputDialog.show()
        }
        findViewById<View>(R.id.btn_back).setOnClickListener { onBackPressed() }
        findViewById<View>(R.id.btn_reset).setOnClickListener { resetConfirmDialog.show() }
    }

    /**
     * 构建按键映射列表项
     */
    private fun initMappingItems(): Array<MappingItem> {
        // Rows appear in this order. GBA buttons use Android key codes as game codes, while cheats
        // and pad-only functions use -100 and negated PadKeyType ordinals so that they stay
        // separate from those key codes. A row's physical key is null when gameKeymapping has no
        // entry for it.
        return arrayOf<MappingItem>(
            MappingItem(R.string.key_up, KeyEvent.KEYCODE_DPAD_UP, gameKeymapping[KeyEvent.KEYCODE_DPAD_UP]),
            MappingItem(R.string.key_down, KeyEvent.KEYCODE_DPAD_DOWN, gameKeymapping[KeyEvent.KEYCODE_DPAD_DOWN]),
            MappingItem(R.string.key_left, KeyEvent.KEYCODE_DPAD_LEFT, gameKeymapping[KeyEvent.KEYCODE_DPAD_LEFT]),
            MappingItem(R.string.key_right, KeyEvent.KEYCODE_DPAD_RIGHT, gameKeymapping[KeyEvent.KEYCODE_DPAD_RIGHT]),

            MappingItem(R.string.pad_a, KeyEvent.KEYCODE_BUTTON_A, gameKeymapping[KeyEvent.KEYCODE_BUTTON_A]),
            MappingItem(R.string.pad_b, KeyEvent.KEYCODE_BUTTON_B, gameKeymapping[KeyEvent.KEYCODE_BUTTON_B]),
            MappingItem(R.string.pad_l, KeyEvent.KEYCODE_BUTTON_L1, gameKeymapping[KeyEvent.KEYCODE_BUTTON_L1]),
            MappingItem(R.string.pad_r, KeyEvent.KEYCODE_BUTTON_R1, gameKeymapping[KeyEvent.KEYCODE_BUTTON_R1]),

            MappingItem(R.string.key_select, KeyEvent.KEYCODE_BUTTON_SELECT, gameKeymapping[KeyEvent.KEYCODE_BUTTON_SELECT]),
            MappingItem(R.string.key_start, KeyEvent.KEYCODE_BUTTON_START, gameKeymapping[KeyEvent.KEYCODE_BUTTON_START]),
            MappingItem(R.string.cheats, -100, gameKeymapping[-100]),

            // Pad特有功能
            MappingItem(R.string.pad_a_turbo, -PadKeyType.A_TURBO.ordinal, gameKeymapping[-PadKeyType.A_TURBO.ordinal]),
            MappingItem(R.string.pad_b_turbo, -PadKeyType.B_TURBO.ordinal, gameKeymapping[-PadKeyType.B_TURBO.ordinal]),
            MappingItem(R.string.pad_menu, -PadKeyType.MENU.ordinal, gameKeymapping[-PadKeyType.MENU.ordinal]),
            MappingItem(R.string.pad_load, -PadKeyType.LOAD.ordinal, gameKeymapping[-PadKeyType.LOAD.ordinal]),
            MappingItem(R.string.pad_save, -PadKeyType.SAVE.ordinal, gameKeymapping[-PadKeyType.SAVE.ordinal]),
            MappingItem(R.string.pad_speed, -PadKeyType.SPEED.ordinal, gameKeymapping[-PadKeyType.SPEED.ordinal]),
            MappingItem(R.string.pad_screenshot, -PadKeyType.SCREENSHOT.ordinal, gameKeymapping[-PadKeyType.SCREENSHOT.ordinal])
        )
    }


    override fun onPause() {
        super.onPause()

        // Saving on every pause keeps the edits whether the user leaves through back or the app
        // goes to the background.
        saveKeymappingConfig()
    }

    private fun saveKeymappingConfig() {
        // The new config keeps the loaded name and directory but carries the edited pcKeymapping.
        KeymappingUtils.saveKeymappingConfig(KeyMappingConfig(mConfig!!.name, mConfig!!.directoryName, pcKeymapping))
    }


    /**
     * A single list row; gameKeyCode is the key used in both maps, and pcKeyCode is the bound
     * physical key or null.
     */
    class MappingItem constructor(
        titleResId: Int,                // 配置显示的标题(字符串Id)
        var gameKeyCode: Int,

        var pcKeyCode: Int?,
    ) : SubSettingItem(
        titleResId,
        KeymappingUtils.getPcKeyName(pcKeyCode)
    ) {
        /**
         * descText is otherwise set only at construction, so this refreshes it together with the
         * code.
         */
        fun setPcKeyCode(pcKeyCode: Int) {
            this.pcKeyCode = pcKeyCode
            this.descText = KeymappingUtils.getPcKeyName(pcKeyCode)
        }
    }
}
