/*
 * An activity for editing the layout of the on-screen game pad. onCreate loads a LocalPadConfig
 * using a directory name from the intent. Once the root FrameLayout's post runs, it creates a
 * GamePadEditView that fills the root and gives it that config. A long press on the view opens one
 * of two popup menus, chosen by whether a key was hit, and the back key opens the main menu
 * dialog. Restyling a key runs as a chain: pick an image, check its MIME type, save a temp copy,
 * crop it, copy the result into the layout directory, hollow it out, hand it to the view, then
 * save. The edited config is also saved on every onPause.
 */
package com.zalrolor.gba.emulator.activity

import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.text.TextUtils
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import com.caltedex.tools.top.component.bean.FileNameBean
import com.caltedex.tools.top.component.utils.StatusBarUtils
import com.zalrolor.gba.emulator.R
import com.zalrolor.gba.emulator.base.BaseActivity
import com.zalrolor.gba.emulator.base.StartActivityResultLauncher
import com.zalrolor.gba.emulator.bean.LocalPadConfig
import com.zalrolor.gba.emulator.bean.MyMenuItem
import com.zalrolor.gba.emulator.dialog.MyMenuDialog
import com.zalrolor.gba.emulator.dialog.MyMenuPopupWindow
import com.zalrolor.gba.emulator.dialog.PadParametersDialog
import com.zalrolor.gba.emulator.dialog.PickPadControlDialog
import com.zalrolor.gba.emulator.settings.AppSettings
import com.zalrolor.gba.emulator.settings.FilePathConfigs
import com.zalrolor.gba.emulator.settings.VirtualGamePadConfigs
import com.zalrolor.gba.emulator.utils.BitmapUtils
import com.zalrolor.gba.emulator.utils.FileUtils
import com.zalrolor.gba.emulator.utils.PadUtils
import com.zalrolor.gba.emulator.utils.TiltSensor
import com.zalrolor.gba.emulator.widget.BaseGamePadView
import com.zalrolor.gba.emulator.widget.GamePadEditView
import com.zalrolor.gba.emulator.widget.PadIconConfig
import com.zalrolor.gba.emulator.widget.PadKeyConfig
import com.zalrolor.gba.emulator.widget.PadKeyType
import java.io.File

/**
 * 布局编辑
 */
class LayoutEditActivity : BaseActivity() {

    /**
     * Holds no pad view from the layout file; initGamePadEditView adds the edit view to it at
     * runtime.
     */
    private lateinit var flRoot: FrameLayout

    /**
     * Loaded once in onCreate. onImageCropped reads it with !!, so restyling a key needs a loaded
     * config.
     */
    private var currentConfig: LocalPadConfig? = null

    /**
     * Assigned only in initGamePadEditView, which runs from flRoot.post. Every dialog and menu
     * below reads it, so none of them may be built before that post has run.
     */
    private lateinit var gamePadEditView: GamePadEditView

    /**
     * Built lazily on the first back press. Item order must match MENU_ADD_CONTROL..MENU_CLOSE
     * (0..4), so reordering items means changing those constants too.
     */
    private val menuDialog by lazy {
        MyMenuDialog(
            this, arrayOf(
                MyMenuItem(R.string.add_control),
                MyMenuItem(R.string.edit_control_style),
                MyMenuItem(R.string.reset_controls),
                MyMenuItem(R.string.remove_controls),
                MyMenuItem(R.string.close),
            )
        ).apply {
            setOnItemClickListener { dialog, _, position ->
                dialog.dismiss()
                when (position) {
                    MENU_ADD_CONTROL -> {
                        // Offers only the icon configs that are not yet placed on screen.
                        addPadControlDialog.setControls(gamePadEditView.unUseIconConfigs)
                        addPadControlDialog.show()
                    }

                    MENU_EDIT_CONTROL_STYLE -> {
                        // The dialog is created once and reused, so its list is refreshed before
                        // each showing.
                        padControlStyleDialog.notifyDataSetChanged()
                        padControlStyleDialog.show()
                    }

                    MENU_RESET_CONTROLS -> {
                        gamePadEditView.resetScreenIconConfigs()
                    }

                    MENU_REMOVE_CONTROLS -> {
                        gamePadEditView.removeAllKeyConfig()
                    }

                    MENU_CLOSE -> {
                        finish()
                    }
                }
            }
        }
    }

    // 添加控件
    private val addPadControlDialog by lazy {
        // Shares the edit view's icon cache and path map, so the picker shows the same icons the
        // layout uses.
        PickPadControlDialog(
            this, R.string.add_control,
            gamePadEditView.getIconCache(), gamePadEditView.getIconPathMap()
        ).apply {
            setOnItemClickListener { dialog, item, _ ->
                dialog.dismiss()
                gamePadEditView.addIconConfig(item)
            }
        }
    }

    // 样式修改
    private val padControlStyleDialog by lazy {
        PickPadControlDialog(
            this, R.string.edit_control_style,
            gamePadEditView.getIconCache(), gamePadEditView.getIconPathMap()
        ).apply {
            // Lists one entry for every PadKeyType, so any key type can be restyled, even one not
            // placed on screen.
            setControls(
                PadKeyType.values().map { PadIconConfig.valueOf(it) }
            )
            setOnItemClickListener { dialog, item, _ ->
                dialog.dismiss()
                // Remembered for the image callbacks; onImageSelected and onImageCropped do
                // nothing while this is null.
                mStylePadKeyType = item.type
                toSelectImageFile()
            }
        }
    }

    // 设置参数
    private val padParametersDialog by lazy {
        PadParametersDialog(this).apply {
            setOnSureListener {
                // The returned message is non-empty when the entered parameters are rejected. The
                // dialog then stays open and shows it, while null or empty closes the dialog.
                val msg = gamePadEditView.updateSelectedKeyConfig(it)
                if (!TextUtils.isEmpty(msg)) {
                    toast(msg)
                } else {
                    dismiss()
                }
            }
        }
    }

    /**
     * Both entries fill the same menu slot; showMenuPopupWindow picks one by the current
     * orientation.
     */
    private val fullScreenItems = arrayOf(
        MyMenuItem(R.string.full_screen_width),
        MyMenuItem(R.string.full_screen_height),
    )

    // 游戏画面没选中按键的菜单
    private val videoSceneMenuPop by lazy {
        // Used when a long press hits no key. It is built with the width entry in slot 1, which
        // may be replaced before each showing.
        MyMenuPopupWindow(
            this, arrayOf(
                MyMenuItem(R.string.make_centered),
                fullScreenItems[0],
                MyMenuItem(R.string.reset)
            )
        ).apply {
            setOnMenuClickListener { position, _ ->
                when (position) {
                    VIDEO_MENU_CENTER -> {
                        gamePadEditView.makeSelectedKeyConfigCentered()
                    }

                    VIDEO_MENU_FULL_SCREEN -> {
                        gamePadEditView.makeSelectedKeyConfigFullScreen()
                    }

                    VIDEO_MENU_RESET -> {
                        gamePadEditView.resetSelectedKeyConfig()
                    }
                }
            }
        }
    }

    // 按键长按的菜单
    private val padControlMenuPop by lazy {
        // Used when a long press hits a key; item positions match the PAD_MENU_* constants.
        MyMenuPopupWindow(
            this, arrayOf(
                MyMenuItem(R.string.edit_control),
                MyMenuItem(R.string.edit_control_style),
                MyMenuItem(R.string.reset_control),
                MyMenuItem(R.string.remove_control)
            )
        ).apply {
            setOnMenuClickListener { position, _ ->
                when (position) {
                    PAD_MENU_EDIT_CONTROL -> {
                        padParametersDialog.show(
                            gamePadEditView.serializeSelectedKeyConfig()
                        )
                    }

                    PAD_MENU_EDIT_CONTROL_STYLE -> {
                        // Restyles the type of the key that was long-pressed.
                        mStylePadKeyType = gamePadEditView.getSelectedKeyConfig().type
                        toSelectImageFile()
                    }

                    PAD_MENU_RESET_CONTROL -> {
                        gamePadEditView.resetSelectedKeyConfig()
                    }

                    PAD_MENU_REMOVE_CONTROL -> {
                        gamePadEditView.removeSelectedKeyConfig()
                    }
                }
            }
        }
    }

    override fun getInitOrientation(): Int {
        return AppSettings.gameScreenOrientation.value
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_layout_edit)
        TiltSensor.register(this, true)

        // If the extra is missing, null is passed on to loadLayoutConfig.
        val dirName = intent.getStringExtra("configDirectoryName")
        this.currentConfig = PadUtils.loadLayoutConfig(this, dirName)

        flRoot = findViewById(R.id.fl_root)
        // Creating the view is deferred to a later turn of the message queue, after this call has
        // returned.
        flRoot.post {
            initGamePadEditView()
        }
    }

    private fun initGamePadEditView() {
        gamePadEditView = GamePadEditView(this).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }.also {
            flRoot.addView(it)
        }
        gamePadEditView.setIconConfigs(currentConfig)
        // config is null when the press hit no key, which selects the video-scene menu.
        gamePadEditView.setOnPadLongClickListener { config, x, y ->
            // 长按显示菜单
            showMenuPopupWindow(config, x, y)
        }
        gamePadEditView.setOnDirectionChangeListener {
            onOrientationChanged(it)
        }
    }

    // 修改的按钮图标，暂时保存
    private var mStylePadKeyType: PadKeyType? = null

    /**
     * Holds the uncropped copy between picking and cropping. It is deleted before each new pick
     * and deleted and cleared once a crop result arrives.
     */
    private var tempImgFile: File? = null

    // 选择图标
    private fun toSelectImageFile() {
        val intent = Intent(Intent.ACTION_PICK, null)
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*")
        // The result comes back to onImageSelectResult; a cancelled pick or a pick with no data is
        // ignored.
        launcher.launch(intent, onImageSelectResult)
    }

    // 长按显示菜单
    private fun showMenuPopupWindow(config: PadKeyConfig?, x: Float, y: Float) {
        // In landscape, slot 1 becomes full_screen_height, and in portrait full_screen_width. Both
        // sit at VIDEO_MENU_FULL_SCREEN, so the same action runs either way.
        val menuPop = if (config == null) {
            videoSceneMenuPop.setItem(
                VIDEO_MENU_FULL_SCREEN,
                if (isLandscape()) fullScreenItems[1] else fullScreenItems[0]
            )
            videoSceneMenuPop
        } else {
            padControlMenuPop
        }
        val statusBarHeight = StatusBarUtils.getVisibleStatusBarHeight(this)
        // y is offset by the visible status bar height before showing the popup at the press
        // point.
        menuPop.showAtLocation(gamePadEditView, Gravity.NO_GRAVITY, x.toInt(), (y + statusBarHeight).toInt())
    }

    private val onImageSelectResult = StartActivityResultLauncher.OnActivityResult {
        val data = it.data
        if (it.resultCode == RESULT_OK && data != null) {
            onImageSelected(data.data)
        }
    }

    private val onImageCroppedResult = StartActivityResultLauncher.OnActivityResult {
        val data = it.data
        if (it.resultCode == RESULT_OK && data != null) {
            // A missing "croppedFilePath" extra arrives as null, which makes onImageCropped return
            // at once.
            onImageCropped(
                data.getStringExtra("croppedFilePath")
            )
        }
    }

    private fun onImageSelected(uri: Uri?) {
        if (mStylePadKeyType != null && uri != null) {
            val type = contentResolver.getType(uri)
            if (type == null) {
                toast(R.string.unsupported_image_format)
                return
            }
            // Turns the MIME type into a file suffix, e.g. "image/jpeg" → "jpeg" → "jpg", or
            // "image/png" → "png". The result must appear in FileUtils.IMAGE_FILE_FORMATS.
            val format = type.replace("image/", "").let {
                return@let when (it) {
                    "jpeg" -> "jpg"
                    else -> it
                }
            }
            if (format !in FileUtils.IMAGE_FILE_FORMATS) {
                toast(R.string.unsupported_image_format)
                return
            }
            // The decoded URI string gives the base name; its suffix is then replaced by format to
            // name the temp copy.
            val srcImgName = Uri.decode(uri.toString())
            val srcImgFilename = FileNameBean(srcImgName)
            // format 最终输出图片的格式
            // 读取选择的图片
            val srcBmp = BitmapUtils.decodeUri(this, uri)
            if (srcBmp == null) {
                toast(R.string.read_image_failed)
                return
            }
            // 保存初始选择的图片
            FileUtils.deleteFile(tempImgFile)
            tempImgFile = File(
                FilePathConfigs.ROM_FILE_TEMP_PATH, srcImgFilename.setSuffix(format).toString()
            )
            BitmapUtils.saveImage(tempImgFile, srcBmp, format, false)
            // 裁剪图片
            // 按钮的默认大小
            val defaultIconSize = VirtualGamePadConfigs.ICON_DEF_PX_SIZE[mStylePadKeyType]
            // The crop result returns to onImageCroppedResult.
            CropImageActivity.start(
                this, tempImgFile!!.absolutePath,
                defaultIconSize!!.width, defaultIconSize.height, onImageCroppedResult
            )
        }
    }

    private fun onImageCropped(croppedFilePath: String?) {
        // On a null path the temp file is kept, and it is deleted on the next pick.
        if (croppedFilePath == null) return
        FileUtils.deleteFile(tempImgFile)
        // The name is read before tempImgFile is cleared, so the final icon in the layout
        // directory gets the temp copy's name, with the chosen format suffix.
        val srcFilename = FileNameBean(tempImgFile!!.name)
        tempImgFile = null
        if (mStylePadKeyType == null) return
        // 已经编辑的
        val editedConfig = gamePadEditView.getEditedIconConfigs()

        // 按钮复制到布局对应的目录
        val croppedFile = File(croppedFilePath)
        val layoutDir = File(FilePathConfigs.getLayoutDirectory(), currentConfig!!.directoryName)
        val desFile = File(layoutDir, srcFilename.toString())
        FileUtils.copyFile(croppedFile, desFile)
        // The cropped output is removed once it has been copied.
        FileUtils.deleteFile(croppedFile)
        // 按钮图标做挖空处理
        val desBitmap = BitmapFactory.decodeFile(desFile.absolutePath)
        val padIcon = BaseGamePadView.makeHollowingOutPadIcon(mStylePadKeyType!!, desBitmap)
        // Passes both the bitmap and the file path, so the view can show the icon and remember
        // where it is stored.
        gamePadEditView.updateKeyIcon(mStylePadKeyType!!, padIcon, desFile.absolutePath)

        // 保存
        saveLocalPadConfig(editedConfig)
    }

    override fun onPause() {
        super.onPause()
        // Runs on every pause, including a finish from MENU_CLOSE and the launches of the image
        // picker and the crop screen.
        val editedConfig = gamePadEditView.getEditedIconConfigs()
        // 保存
        saveLocalPadConfig(editedConfig)
    }

    private fun saveLocalPadConfig(localPadConfig: LocalPadConfig) {
        PadUtils.saveLocalPadConfig(localPadConfig)
    }

    // 游戏方向为横屏或当前为横屏时全屏
    override fun isSetFullScreen(): Boolean {
        // Full screen when either the game orientation setting or the current orientation is
        // landscape.
        return (AppSettings.gameScreenOrientation.isLandscape || isLandscape())
    }

    // 适应方向改变
    fun onOrientationChanged(isLandscape: Boolean) {
        // Landscape goes full screen, immersive as set in AppSettings. Portrait leaves full screen
        // and paints the status bar with statusBarColor().
        if (isLandscape) {
            StatusBarUtils.setFullScreen(this, true, AppSettings.isImmersive)
        } else {
            StatusBarUtils.setFullScreen(this, false, false)
            StatusBarUtils.setColor(this, statusBarColor())
        }
    }

    override fun statusBarColor(): Int {
        return Color.BLACK
    }

    /**
     * Back never closes the activity directly; only the MENU_CLOSE item calls finish.
     */
    override fun onBackPressed() {
        menuDialog.show()
    }

    /**
     * Each group holds the item positions of one menu, in the order its items are declared above.
     */
    companion object {
        // 按键设置菜单
        private const val PAD_MENU_EDIT_CONTROL = 0
        private const val PAD_MENU_EDIT_CONTROL_STYLE = 1
        private const val PAD_MENU_RESET_CONTROL = 2
        private const val PAD_MENU_REMOVE_CONTROL = 3

        // 游戏画面，没有选中任何按键的菜单
        private const val VIDEO_MENU_CENTER = 0
        private const val VIDEO_MENU_FULL_SCREEN = 1
        private const val VIDEO_MENU_RESET = 2

        // 总菜单
        private const val MENU_ADD_CONTROL = 0
        private const val MENU_EDIT_CONTROL_STYLE = 1
        private const val MENU_RESET_CONTROLS = 2
        private const val MENU_REMOVE_CONTROLS = 3
        private const val MENU_CLOSE = 4
    }
}
