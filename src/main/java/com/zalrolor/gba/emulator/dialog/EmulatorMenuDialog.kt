/*
 * Implements the in-game pause menu of the emulator screen. Showing it pauses emulation and
 * refreshes the fast-forward and GIF-recording labels, and a click is dispatched by item id to
 * save/load slot dialogs, the settings or cheats screens, debug viewers, a screenshot, reset or
 * close. The menu and its save, load, confirm and status-view dialogs all register this class as
 * show/dismiss listener, so they share showingDialog and resumeOnDismiss. onShow sets the flag to
 * true, and onDismiss resumes emulation unless a handler cleared the flag before calling dismiss,
 * which is why every hand-off clears the flag first.
 */
package com.zalrolor.gba.emulator.dialog

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import com.caltedex.tools.top.component.toast.ToastUtils
import com.zalrolor.gba.emulator.R
import com.zalrolor.gba.emulator.activity.CheatsActivity
import com.zalrolor.gba.emulator.activity.EmulatorActivity
import com.zalrolor.gba.emulator.activity.MainActivity
import com.zalrolor.gba.emulator.activity.SettingsActivity
import com.zalrolor.gba.emulator.bean.IdMenuItem
import com.zalrolor.gba.emulator.bean.MyMenuItem
import com.zalrolor.gba.emulator.ext.ifFalse
import com.zalrolor.gba.emulator.settings.AppSettings
import com.zalrolor.gba.emulator.settings.Constants
import com.zalrolor.gba.emulator.settings.FilePathConfigs
import com.zalrolor.gba.emulator.utils.DateUtils
import com.zalrolor.gba.emulator.utils.NotifyFileUpdateUtils
import com.zalrolor.gba.emulator.utils.SaveSlotUtils
import java.io.File

class EmulatorMenuDialog(private val mActivity: EmulatorActivity) :
    MyMenuDialog(mActivity, menus, R.layout.listitem_emulator_menu), DialogInterface.OnShowListener,
    DialogInterface.OnDismissListener {

    /**
     * Slot picker in load mode: it dismisses first, while the flag set by its own onShow is still
     * true, so emulation resumes; it then restores the chosen file's state, or shows an error
     * toast when no bytes come back.
     */
    private val mLoadDialog: GameSaveSlotDialog by lazy {
        GameSaveSlotDialog(mActivity, true).apply {
            setOnShowListener(this@EmulatorMenuDialog)
            setOnDismissListener(this@EmulatorMenuDialog)
            setOnItemClickListener { dialog, item, position ->
                dialog.dismiss()
                SaveSlotUtils.loadGameStateBytes(item.file)?.let {
                    mActivity.unserializeState(it)
                } ?: ToastUtils.toast(R.string.savestate_error)
            }
        }
    }

    /**
     * Slot picker in save mode: the screenshot and serialized state are captured before dismiss,
     * so they are taken while emulation is still paused rather than after onDismiss resumes it.
     */
    private val mSaveDialog: GameSaveSlotDialog by lazy {
        GameSaveSlotDialog(mActivity, false).apply {
            setOnShowListener(this@EmulatorMenuDialog)
            setOnDismissListener(this@EmulatorMenuDialog)
            setOnItemClickListener { dialog, item, position ->
                SaveSlotUtils.saveGameState(
                    mActivity.gameFileName.name,
                    item.id,
                    mActivity.screenshot(),
                    mActivity.serializeState(),
                )
                dialog.dismiss()
            }
        }
    }

    private val mCloseConfirmDialog: CloseConfirmDialog by lazy {
        CloseConfirmDialog(mActivity).apply {
            setOnShowListener(this@EmulatorMenuDialog)
            setOnDismissListener(this@EmulatorMenuDialog)
            // The flag is cleared before dismiss so closing the emulator does not resume it first.
            setOnSureListener {
                resumeOnDismiss = false
                dismiss()
                closeEmulator()
            }
        }
    }

    private val mResetConfirmDialog: YesnoDialog by lazy {
        YesnoDialog.Builder(mActivity)
            .setIcon(R.drawable.ic_warning)
            .setTitle(R.string.reset)
            .setContent(R.string.confirm_reset)
            .setSureBtnText(R.string.reset)
            .setBackground(R.drawable.bg_dialog_transparent)
            .build()
            .apply {
                setOnShowListener(this@EmulatorMenuDialog)
                setOnDismissListener(this@EmulatorMenuDialog)
                // Same pattern as the close confirmation: the flag is cleared so the confirmed
                // reset is not preceded by a resume.
                setOnSureListener {
                    resumeOnDismiss = false
                    dismiss()
                    mActivity.reset()
                }
            }
    }

    /**
     * These viewers register no listener here, so their dismissal does not go through onDismiss
     * and does not resume emulation.
     */
    private val memoryViewDialog by lazy {
        MemoryViewDialog(mActivity, mActivity.virtualDialogContainer)
    }

    private val oamViewDialog by lazy {
        OamViewDialog(mActivity)
    }

    private val paletteViewDialog by lazy {
        PaletteViewDialog(mActivity)
    }

    private val bgViewDialog by lazy {
        BgViewDialog(mActivity)
    }

    private val mStatusViewMenuDialog by lazy {
        MyMenuDialog(
            mActivity,
            arrayOf(
                MyMenuItem(R.string.memory_view),
                MyMenuItem(R.string.palette_view),
                MyMenuItem(R.string.oam_view),
                MyMenuItem(R.string.bg_view),
            )
        ).apply {
            setOnShowListener(this@EmulatorMenuDialog)
            setOnDismissListener(this@EmulatorMenuDialog)
            setBackground(R.drawable.bg_dialog_transparent)
            // The position maps onto the four items above in order, so the array and this when
            // must be reordered together.
            setOnItemClickListener { dialog, item, position ->
                resumeOnDismiss = false
                dialog.dismiss()
                when (position) {
                    0 -> memoryViewDialog.show()
                    1 -> paletteViewDialog.show()
                    2 -> oamViewDialog.show()
                    3 -> bgViewDialog.show()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setDimAmount(0.4f)
        setOnShowListener(this)
        setOnDismissListener(this)
        setOnItemClickListener { dialog, item, _ ->
            when ((item as IdMenuItem).id) {
                ITEM_SAVE -> {
                    resumeOnDismiss = false
                    dialog.dismiss()
                    mSaveDialog.showSaveSlots()
                }

                ITEM_LOAD -> {
                    resumeOnDismiss = false
                    dialog.dismiss()
                    // The menu's dismissal did not resume because the flag was cleared, so when
                    // showSaveSlots returns false emulation is resumed here.
                    mLoadDialog.showSaveSlots().ifFalse {
                        mActivity.resume()
                    }
                }

                ITEM_FAST_FORWARD -> {
                    // The flag is left true, so this dismissal resumes emulation. The setting is
                    // then toggled, for example from off to on applies fastForwardSpeed, and from
                    // on to off applies 1f.
                    dialog.dismiss()
                    AppSettings.isFastForwardEnabled = !AppSettings.isFastForwardEnabled
                    if (AppSettings.isFastForwardEnabled) {
                        mActivity.setFastForwardSpeed(AppSettings.fastForwardSpeed)
                    } else {
                        mActivity.setFastForwardSpeed(1f)
                    }
                }

                // Settings and cheats leave dismissal to their helpers, which clear the flag
                // first.
                ITEM_SETTINGS -> {
                    toSettingsActivity()
                }

                ITEM_CHEATS -> {
                    toCheatsActivity()
                }

                ITEM_STATUS_VIEW -> {
                    resumeOnDismiss = false
                    dialog.dismiss()
                    mStatusViewMenuDialog.show()
                }

                ITEM_SCREENSHOT -> {
                    val info = mActivity.screenshot()
                    // The file name joins the game file name and the current millis, for example
                    // "rom.gba_<millis>.png".
                    val path = File(
                        FilePathConfigs.getScreenshotDirectory(),
                        "${mActivity.gameFileName.name}_${DateUtils.currentTimeMillis()}.png"
                    )
                    SaveSlotUtils.savePng(path, info, null)
                    NotifyFileUpdateUtils.notifyFile(mActivity, path)
                    ToastUtils.toast(mActivity.getString(R.string.screenshot_saved_, path.name))
                    // Dismiss comes last with the flag still true, so emulation resumes only after
                    // the PNG is written and the toast is shown.
                    dialog.dismiss()
                }

                ITEM_GIF_RECORDING -> {
                    dialog.dismiss()
                    mActivity.startStopGifRecording()
                }

                ITEM_RESET -> {
                    resumeOnDismiss = false
                    dialog.dismiss()
                    // Reset confirmation is also gated by isCloseConfirm. Without confirmation the
                    // flag stays cleared, so the menu's dismissal does not call resume.
                    if (AppSettings.isCloseConfirm) {
                        mResetConfirmDialog.show()
                    } else {
                        mActivity.reset()
                    }
                }

                ITEM_CLOSE -> {
                    resumeOnDismiss = false
                    dialog.dismiss()
                    if (AppSettings.isCloseConfirm) {
                        mCloseConfirmDialog.show()
                    } else {
                        closeEmulator()
                    }
                }
            }
        }
    }

    private fun closeEmulator() {
        // Outside the ROM channel, when MainActivity.Existence is false, the welcome screen is
        // opened instead of just finishing the activity.
        if (!Constants.isRomChannel() && !MainActivity.Existence) {
            mActivity.toWelcomeActivity(0)
        } else {
            mActivity.finish()
        }

    }

    /**
     * This is the most recently shown menu or registered sub-dialog, and it is cleared when any of
     * them is dismissed, so release can close whichever one is open.
     */
    private var showingDialog: DialogInterface? = null

    // Whether dismissing the menu or one of its sub-dialogs resumes the emulation
    private var resumeOnDismiss = true

    /**
     * Every registered dialog resets the flag on show, so a flag cleared for a hand-off does not
     * carry over to the next dialog.
     */
    override fun onShow(dialog: DialogInterface?) {
        showingDialog = dialog
        resumeOnDismiss = true
    }

    override fun onDismiss(dialog: DialogInterface?) {
        showingDialog = null
        if (resumeOnDismiss) {
            mActivity.resume()
        }
    }

    /**
     * This replaces the entry whose id matches. Both labels of a toggle share one id, so either
     * one finds the same slot.
     */
    private fun updateItem(item: IdMenuItem) {
        (menus.indexOfFirst { it.id == item.id }).also {
            setItem(it, item)
        }
    }

    /**
     * The flag is reset before the labels are refreshed and the menu is shown. After the show,
     * emulation is paused and autoResume is turned off.
     */
    override fun show() {
        resumeOnDismiss = true
        updateItem(
            if (AppSettings.isFastForwardEnabled) fastForwardMenuItems[1] else fastForwardMenuItems[0]
        )
        updateItem(
            if (mActivity.isGifRecording()) gifRecordingMenuItems[1] else gifRecordingMenuItems[0]
        )

        super.show()
        mActivity.pause()
        mActivity.autoResume(false)
    }

    /**
     * A null argument keeps the current flag. Passing false closes the open dialog without
     * resuming emulation.
     */
    fun release(resumeOnDismiss: Boolean? = null) {
        resumeOnDismiss?.let {
            this.resumeOnDismiss = it
        }
        showingDialog?.dismiss()
    }

    override fun getContentViewLayout(): Int = R.layout.dialog_emulator_menu

    /**
     * The flag is cleared and the menu dismissed without resuming, and autoResume(true) is set
     * before launching. The activity result is passed to applySettingsResult.
     */
    private fun toSettingsActivity() {
        resumeOnDismiss = false
        dismiss()
        mActivity.autoResume(true)
        Intent(mActivity, SettingsActivity::class.java)
            .putExtra("gameFileName", mActivity.gameFileName.name)
            .also {
                mActivity.launcher.launch(it) {
                    mActivity.applySettingsResult(it)
                }
            }
    }

    /**
     * This follows the same sequence as toSettingsActivity, but opens the cheats screen instead.
     */
    private fun toCheatsActivity() {
        resumeOnDismiss = false
        dismiss()
        mActivity.autoResume(true)
        Intent(mActivity, CheatsActivity::class.java)
            .putExtra("gameFileName", mActivity.gameFileName.name)
            .also {
                mActivity.launcher.launch(it) {
                    mActivity.applySettingsResult(it)
                }
            }
    }

    companion object {

        /**
         * These values are item ids checked in onCreate, not indexes into menus.
         */
        private const val ITEM_LOAD = 0
        private const val ITEM_SAVE = 1
        private const val ITEM_FAST_FORWARD = 2
        private const val ITEM_CHEATS = 3
        private const val ITEM_SETTINGS = 4
        private const val ITEM_STATUS_VIEW = 5
        private const val ITEM_SCREENSHOT = 6
        private const val ITEM_GIF_RECORDING = 7
        private const val ITEM_RESET = 8
        private const val ITEM_CLOSE = 9

        /**
         * Index 0 is the label shown while fast forward is off and index 1 while it is on. show
         * chooses between them by the current setting.
         */
        private val fastForwardMenuItems = arrayOf(
            IdMenuItem(ITEM_FAST_FORWARD, R.string.fast_forward),
            IdMenuItem(ITEM_FAST_FORWARD, R.string.no_fast_forward),
        )

        private val gifRecordingMenuItems = arrayOf(
            IdMenuItem(ITEM_GIF_RECORDING, R.string.gif_recording),
            IdMenuItem(ITEM_GIF_RECORDING, R.string.gif_recording_stop),
        )

        /**
         * The array is built once for the class and chosen by channel. Only the non-ROM channel
         * includes the status-view entry.
         */
        private val menus: Array<IdMenuItem> = if (Constants.isRomChannel()) {
            arrayOf(
                IdMenuItem(ITEM_LOAD, R.string.load),
                IdMenuItem(ITEM_SAVE, R.string.save),
                fastForwardMenuItems[0],
                IdMenuItem(ITEM_CHEATS, R.string.cheats),
                IdMenuItem(ITEM_SETTINGS, R.string.settings),
                IdMenuItem(ITEM_SCREENSHOT, R.string.screenshot),
                gifRecordingMenuItems[0],
                IdMenuItem(ITEM_RESET, R.string.reset),
                IdMenuItem(ITEM_CLOSE, R.string.close),
            )
        } else {
            arrayOf(
                IdMenuItem(ITEM_LOAD, R.string.load),
                IdMenuItem(ITEM_SAVE, R.string.save),
                fastForwardMenuItems[0],
                IdMenuItem(ITEM_CHEATS, R.string.cheats),
                IdMenuItem(ITEM_SETTINGS, R.string.settings),
                IdMenuItem(ITEM_STATUS_VIEW, R.string.game_status_view),
                IdMenuItem(ITEM_SCREENSHOT, R.string.screenshot),
                gifRecordingMenuItems[0],
                IdMenuItem(ITEM_RESET, R.string.reset),
                IdMenuItem(ITEM_CLOSE, R.string.close),
            )
        }
    }

}
