/*
 * Runs one game: it resolves a ROM from the launching intent, extracts the emulator core library
 * from an asset archive when needed, and builds a GLRetroView from the ROM bytes, battery save and
 * core variables. It then connects the on-screen pad, hardware keys, sensors and menu actions to
 * that view. Control enters through onCreate or onNewIntent, and either path may first download
 * remote save slots before the view is created or reset. Game state passes through serializeState
 * and unserializeState. onPause writes it to a cache file that a recreated activity reads back,
 * and an AtomicBoolean blocks serialization while a restore is still queued on the GL thread. Much
 * of the work waits on runOnFrameRendered, so it touches the core only once a frame has been
 * drawn. applySettings is the one entry point that pushes named setting changes into the view, the
 * pad and the sensors.
 */
package com.zalrolor.gba.emulator.activity

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.RectF
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.util.Size
import android.view.KeyEvent
import android.view.PixelCopy
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.activity.result.ActivityResult
import androidx.core.view.isVisible
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.flowWithLifecycle
import androidx.lifecycle.lifecycleScope
import com.caltedex.tools.top.component.bean.FileNameBean
import com.caltedex.tools.top.component.utils.StatusBarUtils
import com.caltedex.tools.top.component.utils.file.DeleteFileUtils
import com.zalrolor.gba.emulator.R
import com.zalrolor.gba.emulator.base.BaseActivity
import com.zalrolor.gba.emulator.bean.FileSequentialOutStream
import com.zalrolor.gba.emulator.bean.GameRtcType
import com.zalrolor.gba.emulator.bean.GameScreenOrientation
import com.zalrolor.gba.emulator.bean.KeyMappingConfig
import com.zalrolor.gba.emulator.bean.LocalPadConfig
import com.zalrolor.gba.emulator.bean.RomFileResult
import com.zalrolor.gba.emulator.bean.SolarSensorLevel
import com.zalrolor.gba.emulator.bean.XFile
import com.zalrolor.gba.emulator.dialog.EmulatorMenuDialog
import com.zalrolor.gba.emulator.dialog.LoadingDialog
import com.zalrolor.gba.emulator.dialog.RecordingFloatBall
import com.zalrolor.gba.emulator.ext.ioExecute
import com.zalrolor.gba.emulator.ext.toShortString
import com.zalrolor.gba.emulator.gif.OptimizedGifMaker
import com.zalrolor.gba.emulator.interfaces.OnKeyEventListener
import com.zalrolor.gba.emulator.settings.AppSettings
import com.zalrolor.gba.emulator.settings.FilePathConfigs
import com.zalrolor.gba.emulator.utils.CheatUtils
import com.zalrolor.gba.emulator.utils.DateUtils
import com.zalrolor.gba.emulator.utils.FileUtils
import com.zalrolor.gba.emulator.utils.KeyTurboHelper
import com.zalrolor.gba.emulator.utils.KeymappingUtils
import com.zalrolor.gba.emulator.utils.LightSensor
import com.zalrolor.gba.emulator.utils.NetworkUtils
import com.zalrolor.gba.emulator.utils.NotifyFileUpdateUtils
import com.zalrolor.gba.emulator.utils.PadUtils
import com.zalrolor.gba.emulator.utils.PatchUtils
import com.zalrolor.gba.emulator.utils.RomUtils
import com.zalrolor.gba.emulator.utils.SaveSlotUtils
import com.zalrolor.gba.emulator.utils.SpUtils
import com.zalrolor.gba.emulator.utils.SystemCpuUtil
import com.zalrolor.gba.emulator.utils.TiltSensor
import com.zalrolor.gba.emulator.utils.VibratorUtils
import com.zalrolor.gba.emulator.webdav.SardineHolder
import com.zalrolor.gba.emulator.widget.BaseGamePadView
import com.zalrolor.gba.emulator.widget.GamePadView
import com.zalrolor.gba.emulator.widget.OnInputListener
import com.zalrolor.gba.emulator.widget.PadKeyConfig
import com.zalrolor.gba.emulator.widget.PadKeyType
import com.zalrolor.gba.emulator.widget.SpeedIconView
import com.swordfish.libretrodroid.CoreInfo
import com.swordfish.libretrodroid.GLRetroView
import com.swordfish.libretrodroid.GLRetroViewData
import com.swordfish.libretrodroid.RumbleEvent
import com.swordfish.libretrodroid.ScreenshotInfo
import com.swordfish.libretrodroid.Variable
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import net.sf.sevenzipjbinding.ArchiveFormat
import net.sf.sevenzipjbinding.ExtractOperationResult
import net.sf.sevenzipjbinding.SevenZip
import net.sf.sevenzipjbinding.util.ByteArrayStream

/**
 * retroView is created only once the core and ROM are ready, and possibly only after a network
 * sync, so most public methods check isRetroViewInitialized before touching it and quietly do
 * nothing otherwise.
 */
class EmulatorActivity : BaseActivity(), OnKeyEventListener {

    companion object {
        private const val TAG_LOG = "EmulatorActivity"

        // core小版本号
        private const val MGBA_CORE_VERSION = 11
    }

    /**
     * Assigned only in initRetroView. onCreate can return before that call or defer it until a
     * save download finishes, so code that may run earlier guards access with
     * isRetroViewInitialized.
     */
    internal lateinit var retroView: GLRetroView
    internal lateinit var gamePadView: GamePadView

    /**
     * Both sensors are registered in onCreate. The "solar" and "screenOrientation" branches of
     * applySettings later start and stop them.
     */
    private lateinit var lightSensor: LightSensor
    private lateinit var tiltSensor: TiltSensor

    // 虚拟按键设置
    internal lateinit var virtualGamePadConfigs: LocalPadConfig

    // 按键映射设置
    private lateinit var keymappingConfig: KeyMappingConfig
    /**
     * Drives repeated A and B presses for keys mapped to turbo. onDestroy destroys it only if it
     * was assigned, because onCreate returns before this point when the ROM or the core fails to
     * load.
     */
    private lateinit var keyTurboHelper: KeyTurboHelper

    private lateinit var padContainer: FrameLayout
    private lateinit var gameContainer: FrameLayout
    private lateinit var speedIconView: SpeedIconView

    /**
     * Created on the first showLoadingDialog call and then reused, so later calls only change its
     * message.
     */
    private var loadingDialog: LoadingDialog? = null

    /**
     * Starts as an empty result, so onDestroy and reset can read its paths even when loading never
     * succeeded. It is replaced only once a ROM has been resolved and the core has loaded.
     */
    private var mRomFileResult: RomFileResult = RomFileResult()
    var gameFileName: FileNameBean = FileNameBean("", "")

    /**
     * Set to true when unserializeState queues a restore, and cleared on the GL thread after the
     * restore has run. While it is true, serializeState returns null, so a half-restored state is
     * never written out.
     */
    private val isGameStateRecovering = AtomicBoolean()

    /**
     * Bound in onCreate and unbound in onDestroy only while it reports being connected. getService
     * callbacks are used to tell the service which game is loaded.
     */
    private val serviceConnection = EmulatorNoticeService.Connection()

    /**
     * Holds the state written by onPause, so that a recreated activity can continue from the same
     * point. Each reader deletes it after reading, so one saved state is restored at most once.
     */
    private val tempStateFile by lazy { File(cacheDir, "emulator_temp_state.bin") }

    private val menuDialog by lazy { EmulatorMenuDialog(this) }

    /**
     * Looked up through findViewById on every access instead of being cached.
     */
    val virtualDialogContainer: ViewGroup
        get() = findViewById(R.id.virtual_dialog_container)

    private fun isRetroViewInitialized(): Boolean {
        return ::retroView.isInitialized
    }

    private fun isNotRetroViewInitialized(): Boolean {
        return !isRetroViewInitialized()
    }

    /**
     * Full screen is used when the configured orientation is landscape, or when the device is
     * currently in landscape.
     */
    override fun isSetFullScreen(): Boolean {
        return AppSettings.gameScreenOrientation.isLandscape ||
            isLandscape()
    }

    /**
     * Starting orientation comes straight from the saved orientation setting.
     */
    override fun getInitOrientation() = AppSettings.gameScreenOrientation.value

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_emulator)

        // Read once and used in two places: to decide whether the light sensor listens at
        // registration, and to pick the starting solarLevel.
        val solarSensorLevel = AppSettings.solarSensorLevel

        // 倾斜传感器
        tiltSensor = TiltSensor.register(
            this,
            AppSettings.gameScreenOrientation == GameScreenOrientation.AUTO,
        )
        // 光感
        lightSensor = LightSensor.register(
            this,
            solarSensorLevel == SolarSensorLevel.SENSOR,
        ) { setSolarSensorLevel(it) }

        // 解析loadRetroViewData的数据
        val viewData = loadRetroViewData() ?: return
        // The flag exists only when onSaveInstanceState ran before this instance was created. On a
        // cold start any leftover temp file is ignored and then deleted.
        val isSaveState = (savedInstanceState?.getBoolean("saveGameState") == true)
        // An empty file counts as no saved state, so stateBytes stays null and the auto-load slot
        // may be used instead.
        val stateBytes = if (isSaveState) {
            FileUtils.readFileBytes(tempStateFile)?.takeIf { it.isNotEmpty() }
        } else {
            null
        }
        // Deleted whether or not it was used, so stale state cannot leak into a later launch of a
        // different ROM.
        FileUtils.deleteFile(tempStateFile)

        // 取消快进
        AppSettings.isFastForwardEnabled = false
        // Assigned only after loadRetroViewData succeeds, which is why onDestroy checks
        // isInitialized before destroying it.
        keyTurboHelper = KeyTurboHelper(this)

        gameContainer = findViewById(R.id.game_container)
        padContainer = findViewById(R.id.pad_container)
        speedIconView = findViewById(R.id.speed_icon_view)

        // Loaded before the first frame, because the "viewport" setting applied then needs the
        // landscape and portrait viewports from this config.
        virtualGamePadConfigs = PadUtils.loadLayoutConfig(this, AppSettings.layoutConfigName)
        keymappingConfig = KeymappingUtils.loadKeymappingConfig(
            this,
            AppSettings.keyMappingConfigName,
        )
        speedIconView.setOpacity(AppSettings.padOpacity)
        // Only a non-negative value is treated as a starting level. Otherwise solarLevel stays at
        // 0 until the sensor callback or the volume keys change it.
        if (solarSensorLevel.value >= 0) {
            solarLevel = solarSensorLevel.value
        }

        // The pad is attached before retroView exists. Its listener reads retroView only when a
        // touch event arrives.
        initGamePadView()

        bindService(
            Intent(this, EmulatorNoticeService::class.java),
            serviceConnection,
            BIND_AUTO_CREATE,
        )

        // All three conditions must hold: sync is enabled, a remote server config exists, and the
        // network is connected. Otherwise the view is created at once from local data.
        if (AppSettings.isSyncEnable &&
            SardineHolder.getInstance().hasConfig(this) &&
            NetworkUtils.isNetConnection()
        ) {
            // The dialog stays up until the download callback hides it, and no game view exists in
            // the meantime.
            showLoadingDialog(getString(R.string.syncing_save_slot))
            // View creation is deferred into this callback so that the downloaded save files are
            // on disk before the battery memory is read again.
            SaveSlotUtils.downloadRemoteSaveSlot(
                mRomFileResult.sourceFilePath,
                gameFileName.name,
            ) {
                hideLoadingDialog()
                // The battery save is read again, since the download may have replaced it.
                if (AppSettings.isAutoBatteryEnabled) {
                    // Only a non-empty result replaces the battery data that loadRetroViewData
                    // already put into viewData.
                    SaveSlotUtils.loadBatteryMemory(mRomFileResult.sourceFilePath, gameFileName.name)
                        ?.takeIf { it.isNotEmpty() }?.also { viewData.saveRAMState = it }
                }
                // stateBytes was captured before the download began, so recreation state still
                // takes priority over the auto-load slot.
                initRetroView(viewData, stateBytes)
                // History slots are synced only after the view has been created.
                SaveSlotUtils.syncHistorySaveSlot()
            }
        } else {
            initRetroView(viewData, stateBytes)
        }
    }

    /**
     * Used when a new ROM is sent to the already running activity. The current game is swapped in
     * place instead of a new activity being started.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // 跳过带isTransfer标记的intent
        if (intent.getBooleanExtra("isTransfer", false)) {
            return
        }
        // Intents marked isTransfer return before this point and leave the running game untouched.
        loadNewRom(intent)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only a flag goes into the bundle. The state bytes themselves are written to
        // tempStateFile in onPause, which keeps the bundle small.
        outState.putBoolean("saveGameState", true)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // Acts only when retroView was created synchronously during onCreate and the temp file
        // still holds bytes at this point. The restore waits until a frame has been rendered.
        if (isRetroViewInitialized() && savedInstanceState.getBoolean("saveGameState")) {
            // 异步恢复游戏
            val stateBytes = FileUtils.readFileBytes(tempStateFile)
            if (stateBytes?.isNotEmpty() == true) {
                runOnFrameRendered { unserializeState(stateBytes) }
            }
            FileUtils.deleteFile(tempStateFile)
        }
    }

    /**
     * Builds the view, attaches it to the lifecycle and container, starts the event collectors,
     * and applies the first round of settings and state restore once the first frame has been
     * drawn.
     */
    private fun initRetroView(viewData: GLRetroViewData, gameStateRestore: ByteArray?) {
        retroView = GLRetroView(this, viewData)
        retroView.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT,
        )
        // The view observes the activity lifecycle, so it follows the activity's lifecycle events.
        lifecycle.addObserver(retroView)
        gameContainer.addView(retroView)

        // 监听震动事件
        lifecycleScope.launch {
            // Rumble events are collected only while the activity is at least RESUMED, so no
            // vibration happens while it is paused.
            retroView.rumbleEvents.flowWithLifecycle(
                lifecycle,
                Lifecycle.State.RESUMED,
            ).collect(RumbleEventCollector(this@EmulatorActivity))
        }
        // 电池内存同步后保存
        lifecycleScope.launch {
            // Save-data sync events are handed to SaveBatteryCollector together with the activity,
            // and only while the activity is resumed.
            retroView.saveDataSyncedEvents
                .flowWithLifecycle(lifecycle, Lifecycle.State.RESUMED)
                .collect(SaveBatteryCollector(this@EmulatorActivity))
        }

        // Everything in this block needs a running core: coreInfo is cached for other screens and
        // the game container fades in over 300 ms.
        runOnFrameRendered {
            AppSettings.coreInfo = retroView.coreInfo
            gameContainer.animate().alpha(1f).setDuration(300).start()

            // This is the initial set of settings pushed into the new view. applySettings turns
            // the names into a hash set, so they are handled in hash-set order rather than in the
            // order listed here.
            applySettings(
                "rtcType",
                "audioVolume",
                "isStretchToFit",
                "vkeypadEnable",
                "layoutConfigs",
                "viewport",
                "maxFrameSkips",
                "cheats",
                "solar",
            )

            // Recreation state wins over the auto-load slot. When stateBytes is null and auto-load
            // is on, slot 10 is used instead.
            if (gameStateRestore != null) {
                // 恢复游戏状态
                unserializeState(gameStateRestore)

                // 下一帧再恢复一次
                runOnFrameRendered {
                    // The same bytes are restored a second time after the core has produced one
                    // more frame.
                    unserializeState(gameStateRestore)
                }
            } else if (AppSettings.isAutoLoadEnabled) {
                // 加载自动存档（槽位10）
                SaveSlotUtils.loadLocalSaveSlot(gameFileName.name, 10)?.apply {
                    SaveSlotUtils.loadGameStateBytes(file)?.also {
                        unserializeState(it)
                    }
                }
            }
        }
    }

    /**
     * Creates the on-screen pad and routes its touches. Positive codes are key codes sent to the
     * core, and codes of zero or less are menu-style keys handled here.
     */
    private fun initGamePadView() {
        gamePadView = GamePadView(this)
        gamePadView.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT,
        )
        padContainer.addView(gamePadView)

        gamePadView.setOnInputListener(object : OnInputListener {
            override fun onKeyDown(inputKey: PadKeyConfig, code: Int) {
                if (code > 0) {
                    retroView.sendKeyEvent(KeyEvent.ACTION_DOWN, code)
                } else {
                    // 0 is KeyEvent.ACTION_DOWN, so a press reaches onMenuKeysTouch as a down
                    // action.
                    onMenuKeysTouch(inputKey.type, 0)
                }
            }

            override fun onKeyUp(inputKey: PadKeyConfig, code: Int, isCancel: Boolean) {
                if (code > 0) {
                    retroView.sendKeyEvent(KeyEvent.ACTION_UP, code)
                } else {
                    // A cancelled touch is passed as -1 instead of ACTION_UP, so menu actions such
                    // as screenshot or save do not fire when a finger slides off.
                    onMenuKeysTouch(
                        inputKey.type,
                        if (isCancel) -1 else KeyEvent.ACTION_UP,
                    )
                }
            }
        })
        // The pad reports orientation changes as a landscape boolean, which is passed straight
        // through so the viewport is recomputed for the new shape.
        gamePadView.setOnDirectionChangeListener {
            onOrientationChanged(it)
        }
    }

    /**
     * action is ACTION_DOWN, ACTION_UP, or -1 for a cancelled touch. Only SPEED in hold mode
     * (fastForwardTrigger == 1) reacts to a press. Every other key acts on release, so holding
     * MENU or SAVE does nothing until the finger lifts.
     */
    private fun onMenuKeysTouch(type: PadKeyType, action: Int) {
        when (action) {
            KeyEvent.ACTION_DOWN -> {
                if (type == PadKeyType.SPEED && AppSettings.fastForwardTrigger == 1) {
                    AppSettings.isFastForwardEnabled = true
                    setFastForwardSpeed(AppSettings.fastForwardSpeed)
                }
            }

            KeyEvent.ACTION_UP -> {
                when (type) {
                    PadKeyType.MENU -> menuDialog.show()
                    PadKeyType.SCREENSHOT -> {
                        // The game is paused first, so the captured frame and the on-screen
                        // preview match.
                        pause()
                        val screenshot = screenshot()
                        // The file name is the game name plus the current milliseconds, for
                        // example name_<millis>.png, so repeated screenshots do not overwrite each
                        // other.
                        val screenshotFile = File(
                            FilePathConfigs.getScreenshotDirectory(),
                            "${gameFileName.name}_${DateUtils.currentTimeMillis()}.png",
                        )
                        SaveSlotUtils.savePng(screenshotFile, screenshot, null)
                        NotifyFileUpdateUtils.notifyFile(this, screenshotFile)
                        toast(getString(R.string.screenshot_saved_, screenshotFile.name))
                        // The game resumes 200 ms after the screenshot instead of immediately.
                        postDelayed({ resume() }, 200)
                    }

                    PadKeyType.SAVE -> {
                        val screenshot = screenshot()
                        // An empty pixel array means no frame could be captured. The save is then
                        // refused with an error toast, and no state is written to slot 0.
                        if (screenshot.pixels.isEmpty()) {
                            toastWithIcon(
                                R.string.savestate_quick_error,
                                R.drawable.ic_error,
                            )
                            return
                        }
                        // 快速存档（槽位0）
                        val isSaved = SaveSlotUtils.saveGameState(
                            gameFileName.name,
                            0,
                            screenshot,
                            serializeState(),
                        )
                        if (isSaved) {
                            toastWithIcon(
                                R.string.savestate_quick_success,
                                R.drawable.ic_quick_save,
                            )
                        } else {
                            toastWithIcon(
                                R.string.savestate_quick_error,
                                R.drawable.ic_error,
                            )
                        }
                    }

                    PadKeyType.LOAD -> {
                        // Slot 0 is the quick-save slot. A missing slot shows a "not available"
                        // toast, while a slot whose state bytes cannot be read shows a general
                        // error.
                        val saveSlot = SaveSlotUtils.loadLocalSaveSlot(gameFileName.name, 0)
                        if (saveSlot == null) {
                            toastWithIcon(R.string.savestate_quick_not_avail, R.drawable.ic_empty)
                        } else {
                            val loadedGameState = SaveSlotUtils.loadGameStateBytes(saveSlot.file)
                            if (loadedGameState != null) {
                                // The restore is queued to the GL thread, so the success toast can
                                // appear before the state has actually been applied.
                                unserializeState(loadedGameState)
                                toastWithIcon(
                                    R.string.savestate_quick_loaded,
                                    R.drawable.ic_quick_load,
                                )
                            } else {
                                toastWithIcon(R.string.savestate_error, R.drawable.ic_error)
                            }
                        }
                    }

                    PadKeyType.SPEED -> {
                        // In hold mode (1), releasing ends fast forward. Any other trigger value
                        // toggles it on release. For example, in toggle mode the first release
                        // turns it on at fastForwardSpeed and the next release sets the speed back
                        // to 1.
                        val trigger = AppSettings.fastForwardTrigger
                        if (trigger == 1) {
                            AppSettings.isFastForwardEnabled = false
                            setFastForwardSpeed(1f)
                        } else {
                            AppSettings.isFastForwardEnabled = !AppSettings.isFastForwardEnabled
                            setFastForwardSpeed(
                                if (AppSettings.isFastForwardEnabled) {
                                    AppSettings.fastForwardSpeed
                                } else {
                                    1f
                                },
                            )
                        }
                    }

                    else -> Unit
                }
            }

            // A cancelled touch (-1) triggers nothing, but still ends hold-mode fast forward.
            -1 -> {
                if (type == PadKeyType.SPEED && AppSettings.fastForwardTrigger == 1) {
                    AppSettings.isFastForwardEnabled = false
                    setFastForwardSpeed(1f)
                }
            }

            else -> Unit
        }
    }

    /**
     * The action is dropped when retroView does not exist yet. Otherwise the activity and the
     * action go to FrameRenderedWaitBlock inside ioExecute. The coroutine belongs to
     * lifecycleScope, so it is cancelled if the activity is destroyed first.
     */
    private fun runOnFrameRendered(action: () -> Unit) {
        if (isNotRetroViewInitialized()) return
        lifecycleScope.launch {
            ioExecute { FrameRenderedWaitBlock(this@EmulatorActivity, action)() }
        }
    }

    /**
     * GLSurfaceView names its render thread "GLThread ...", so an action already on that thread
     * runs at once. From any other thread it is queued with queueEvent, which keeps every core
     * state call on the render thread.
     */
    private fun runOnGLThread(action: () -> Unit) {
        if (isNotRetroViewInitialized()) return
        val threadName = Thread.currentThread().name
        if (threadName.startsWith("GLThread")) {
            action()
        } else {
            retroView.queueEvent(action)
        }
    }

    /**
     * Reports the pad container size with sides ordered for the requested orientation. For
     * example, a 1080x2200 container gives 2200x1080 for landscape and 1080x2200 for portrait.
     * Before layout the width is 0, so the call re-posts itself until the container has been
     * measured.
     */
    private fun getContainerSize(isLandscape: Boolean, action: (size: Size) -> Unit) {
        if (padContainer.width > 0) {
            val w = padContainer.width
            val h = padContainer.height
            action(
                if (isLandscape) {
                    // 横屏（宽>高）
                    Size(max(w, h), min(w, h))
                } else {
                    // 竖屏（高>宽）
                    Size(min(w, h), max(w, h))
                },
            )
        } else {
            padContainer.post { getContainerSize(isLandscape, action) }
        }
    }

    private fun parseRomFileResult(intent: Intent): RomFileResult? {
        // A RomFileResult parcelable extra is preferred. The typed getParcelableExtra overload is
        // used from API 33 on, and the older deprecated call is used below that.
        var romFileResult: RomFileResult? = if (Build.VERSION.SDK_INT >= 33) {
            intent.getParcelableExtra("romFileResult", RomFileResult::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra("romFileResult")
        }
        // Without the extra, the intent's data URI is parsed into an XFile and processed into a
        // result. If both are missing, or processing yields null, the caller gets null.
        if (romFileResult == null) {
            intent.data?.also {
                val xFile = XFile.parse(this, it)
                romFileResult = RomUtils.processFile(xFile)
            }
        }
        return romFileResult
    }

    /**
     * Resolves the ROM, makes sure the core is available, reads and optionally patches the ROM
     * bytes, and collects everything into view data. Any failure sends the user to the welcome
     * screen, which finishes this activity, and returns null so onCreate stops.
     */
    private fun loadRetroViewData(): GLRetroViewData? {
        // 解析romFileResult
        val romFileResult = parseRomFileResult(intent)
        if (romFileResult == null) {
            toWelcomeActivity()
            return null
        }

        // 加载so
        val coreFile = loadCoreFile() ?: return null

        // Fields are assigned only once the core has loaded, so a core failure leaves the previous
        // empty result in place.
        mRomFileResult = romFileResult
        val gameFilePath = romFileResult.gameFilePath
        gameFileName = FileNameBean(gameFilePath)
        // The service is told the game name once it is connected.
        serviceConnection.getService { it.notifyGame(gameFileName.name) }

        // 读gba文件
        var fileBytes = FileUtils.readFileBytes(File(gameFilePath))
        if (fileBytes == null) {
            toWelcomeActivity()
            return null
        }

        // 打补丁
        if (AppSettings.isAutoPatch) {
            // The patch is looked up by the source file path and applied only in memory. The ROM
            // file on disk stays unchanged.
            fileBytes = PatchUtils.applyPatch(
                romFileResult.sourceFilePath,
                fileBytes,
                AppSettings.isUpsChecksumsEnable,
            )
        }

        // The size is cached after patching, so it reflects the bytes the core actually runs.
        AppSettings.romSizeCache = fileBytes.size

        val myShader = AppSettings.myShader
        // Shader-supplied variables come first, then the BIOS switches. mgba_skip_bios is the
        // inverse of isBootBios: booting the BIOS sets skip to OFF, and not booting it sets skip
        // to ON.
        val coreVariables = ArrayList<Variable>().apply {
            addAll(myShader.coreVariables)
            add(Variable("mgba_skip_bios", if (AppSettings.isBootBios) "OFF" else "ON"))
            add(Variable("mgba_use_bios", if (AppSettings.isUseBios) "ON" else "OFF"))
        }
        // The same directory serves as both the system directory and the saves directory for the
        // core.
        val sysDir = FilePathConfigs.getMgbaDirectory().absolutePath

        val viewData = GLRetroViewData(this).apply {
            coreFilePath = coreFile.absolutePath
            systemDirectory = sysDir
            savesDirectory = sysDir
            variables = coreVariables
            shader = myShader.shaderConfig
            rumbleEventsEnabled = AppSettings.isRumbleEnabled
            preferLowLatencyAudio = AppSettings.isAudioLowLatency
            hardware = 1
            // The save type is worked out from the ROM bytes together with the user's chosen save
            // data type.
            savetype = RomUtils.saveTypeCorrection(fileBytes, AppSettings.saveDataType.value)
            // No path is given, so the core runs from gameFileBytes, which hold the patched ROM
            // that exists only in memory.
            this.gameFilePath = null
            gameFileBytes = fileBytes
        }

        // Battery memory is attached only when auto battery is enabled and the stored data is
        // non-empty. Otherwise saveRAMState keeps its default.
        if (AppSettings.isAutoBatteryEnabled) {
            val ramData = SaveSlotUtils.loadBatteryMemory(
                romFileResult.sourceFilePath,
                gameFileName.name,
            )
            if (ramData?.isNotEmpty() == true) {
                viewData.saveRAMState = ramData
                Log.d(TAG_LOG, "Auto load battery memory, size=${ramData.size}")
            }
        }

        return viewData
    }

    /**
     * Returns the extracted core library and re-extracts it from the bundled 7z asset when the
     * file is missing or the stored version differs. On failure it deletes any partial file, sends
     * the user to the welcome screen with an error, and returns null.
     */
    private fun loadCoreFile(): File? {
        val sp = SpUtils.getInstance()
        // 加载so
        val mgbaFile = File(FilePathConfigs.CORES_DIR_PATH, "libmgba_libretro_android.so")
        if (!mgbaFile.exists() || MGBA_CORE_VERSION != sp.getInt("MGBA_CORE_VERSION")) {
            Log.d(TAG_LOG, "loadCoreFile: MGBA_CORE_VERSION=$MGBA_CORE_VERSION")

            val inStream = ByteArrayStream(FileUtils.readAssetFileBytes(this, "mgba-core.7z"), false)
            var extractOk: ExtractOperationResult? = null
            try {
                // 打开7Z格式的文档
                val inArchive = SevenZip.openInArchive(ArchiveFormat.SEVEN_ZIP, inStream)

                // 获取需要解压的文件路径
                val libName = "${SystemCpuUtil.getAbiType()}/libmgba_libretro_android.so"

                // 查找当前ABI对应的so
                val archiveItem = inArchive.simpleInterface.archiveItems.find {
                    // Matching uses endsWith after converting backslashes to slashes, so an entry
                    // such as "<prefix>/<abi>/libmgba_libretro_android.so" matches whatever folder
                    // it sits under and whichever path separator the archive used.
                    !it.isFolder && it.path.replace("\\", "/").endsWith(libName)
                }

                // 提前处理好输出目录，要确保是空的
                if (mgbaFile.exists()) {
                    // Any old copy is removed before extraction, so FileSequentialOutStream writes
                    // into an empty target. A missing parent directory is created instead.
                    mgbaFile.delete()
                } else {
                    mgbaFile.parentFile?.also {
                        if (!it.exists()) {
                            it.mkdirs()
                        }
                    }
                }

                // 开始解压
                extractOk = archiveItem?.extractSlow(FileSequentialOutStream(mgbaFile))

                // 关闭流
                inArchive.close()
            } catch (e: Exception) {
                // An exception leaves extractOk as null, which then takes the failure branch
                // below. A missing archive entry ends the same way, because extractSlow is never
                // called.
                e.printStackTrace()
            }
            // The version is stored only after a successful extraction, so an interrupted
            // extraction is retried on the next launch.
            if (extractOk == ExtractOperationResult.OK) {
                // 标记本次解压的版本号
                sp.setInt("MGBA_CORE_VERSION", MGBA_CORE_VERSION)
            } else {
                mgbaFile.delete()
                toWelcomeActivity(R.string.load_mgba_failed)
                return null
            }
        }
        return mgbaFile
    }

    /**
     * Passing 0 as msg skips the toast. The isFromInternal extra marks the welcome screen as
     * opened from here, and this activity finishes afterwards.
     */
    fun toWelcomeActivity(msg: Int = R.string.load_rom_failed) {
        if (msg != 0) {
            toast(msg, true)
        }

        Intent(this, WelcomeActivity::class.java).apply {
            putExtra("isFromInternal", true)
            startActivity(this)
        }
        finish()
    }

    fun showLoadingDialog(msg: String? = null) {
        if (loadingDialog == null) {
            loadingDialog = LoadingDialog(this)
        }
        loadingDialog?.setMessage(msg)
        loadingDialog?.show()
    }

    fun hideLoadingDialog() {
        loadingDialog?.dismiss()
    }

    /**
     * Kept between 0 and 10 by setSolarSensorLevel and by the bounds checks on the volume keys.
     */
    private var solarLevel = 0

    /**
     * super.onKeyDown always runs first, and its result is returned only when this method does not
     * consume the key. Before the view exists, every key goes to the default handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        val superKeyDown = super.onKeyDown(keyCode, event)
        if (isNotRetroViewInitialized()) {
            return superKeyDown
        }

        // In BUTTON mode the volume keys step the level by one within 0..10 and are consumed. For
        // example, pressing up at level 10 keeps 10 but still sends the level and shows the toast.
        if (AppSettings.solarSensorLevel == SolarSensorLevel.BUTTON) {
            when (keyCode) {
                KeyEvent.KEYCODE_VOLUME_UP -> {
                    if (solarLevel < 10) {
                        solarLevel++
                    }
                    setSolarSensorLevel(solarLevel)
                    toast(getString(R.string.solar_type_level_n, solarLevel))
                    return true
                }

                KeyEvent.KEYCODE_VOLUME_DOWN -> {
                    if (solarLevel > 0) {
                        solarLevel--
                    }
                    setSolarSensorLevel(solarLevel)
                    toast(getString(R.string.solar_type_level_n, solarLevel))
                    return true
                }
            }
        }

        // Android's gamepad button codes from BUTTON_A to BUTTON_R2 form one contiguous range,
        // including X, Y, Z, C, L1, R1, L2 and R2. These codes go to the core unchanged, with the
        // event's own action.
        if (keyCode in KeyEvent.KEYCODE_BUTTON_A..KeyEvent.KEYCODE_BUTTON_R2) {
            retroView.sendKeyEvent(event.action, keyCode)
            return true
        } else {
            // Other keys go through the user's key mapping. Keys without a mapping fall back to
            // the default result.
            val padKeyCode = keymappingConfig.keymapping[keyCode]

            if (padKeyCode != null) {
                if (padKeyCode < 0) {
                    // -100: 打开金手指
                    if (padKeyCode == -100) {
                        toCheatsActivity()
                    } else {
                        // Negative mapping values encode a pad key type as its negated ordinal, so
                        // -3 selects ordinal 3. The later !! requires that ordinal to exist.
                        when (val menuKey = PadKeyType.ofOrdinal(-padKeyCode)) {
                            PadKeyType.A_TURBO -> {
                                keyTurboHelper.startTurbo(KeyEvent.KEYCODE_BUTTON_A)
                            }

                            PadKeyType.B_TURBO -> {
                                keyTurboHelper.startTurbo(KeyEvent.KEYCODE_BUTTON_B)
                            }

                            else -> onMenuKeysTouch(menuKey!!, event.action)
                        }
                    }
                } else if (padKeyCode > 0) {
                    retroView.sendKeyEvent(event.action, padKeyCode)
                }

                // Every mapped key is consumed, including one mapped to 0, which sends nothing.
                return true
            }
        }
        return superKeyDown
    }

    /**
     * Mirrors onKeyDown for release. Turbo mappings stop their repeat here, and the cheats mapping
     * (-100) does nothing on release, so the cheats screen opens once per press.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        val superKeyUp = super.onKeyUp(keyCode, event)
        if (isNotRetroViewInitialized()) {
            return superKeyUp
        }
        if (keyCode in KeyEvent.KEYCODE_BUTTON_A..KeyEvent.KEYCODE_BUTTON_R2) {
            retroView.sendKeyEvent(event.action, keyCode)
            return true
        } else {
            val padKeyCode = keymappingConfig.keymapping[keyCode]
            if (padKeyCode != null) {
                if (padKeyCode < 0) {
                    if (padKeyCode != -100) {
                        when (val menuKey = PadKeyType.ofOrdinal(-padKeyCode)) {
                            PadKeyType.A_TURBO -> {
                                keyTurboHelper.cancelTurbo(KeyEvent.KEYCODE_BUTTON_A)
                            }

                            PadKeyType.B_TURBO -> {
                                keyTurboHelper.cancelTurbo(KeyEvent.KEYCODE_BUTTON_B)
                            }

                            else -> onMenuKeysTouch(menuKey!!, event.action)
                        }
                    }
                } else if (padKeyCode > 0) {
                    retroView.sendKeyEvent(event.action, padKeyCode)
                }

                return true
            }
        }
        return superKeyUp
    }

    /**
     * Set to true in onPause and back to false in onResume.
     */
    private var isOnPaused = false

    override fun onResume() {
        super.onResume()
        isOnPaused = false

        // When auto-resume is on, the view restarts by itself, so the paused-screen preview is
        // removed once a new frame has been drawn.
        if (isRetroViewInitialized()) {
            // 自动恢复时清除截图预览
            if (retroView.getAutoResume()) {
                runOnFrameRendered {
                    gamePadView.setScreenshotPreview(null)
                }
            }
        }
    }

    override fun onPause() {
        // State is serialized before super.onPause runs. A null or empty result, meaning there is
        // no view or a restore is still running, removes the temp file so outdated state is never
        // restored.
        val stateBytes = serializeState()
        isOnPaused = true
        super.onPause()
        if (stateBytes?.isNotEmpty() == true) {
            // 保存游戏状态
            FileUtils.saveFile(tempStateFile, stateBytes)
            // The same bytes are passed to AutoSaveAction together with the activity.
            AutoSaveAction(this, stateBytes)()
        } else {
            FileUtils.deleteFile(tempStateFile)
        }
        // 如果有gif在录制，则停止录制
        stopGifRecording()
    }

    /**
     * Cleanup: stops turbo, removes the recording ball, deletes the temporary ROM file produced
     * during processing, and unbinds the service only when it is connected.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (::keyTurboHelper.isInitialized) {
            keyTurboHelper.destroy()
        }
        recordingFloatBall?.remove()
        mRomFileResult.tempFilePath?.also {
            DeleteFileUtils.deleteFile(it)
        }
        if (serviceConnection.isConnected) {
            unbindService(serviceConnection)
        }
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun onBackPressed() {
        // When the pad layout has its own menu key, Back does nothing. Otherwise Back opens the
        // emulator menu.
        if (gamePadView.hasMenuKey()) {
            return
        }
        menuDialog.show()
    }

    /**
     * Requires retroView to exist. This method has no initialization guard.
     */
    fun getCoreInfo(): CoreInfo {
        return retroView.coreInfo
    }

    /**
     * Pauses GIF recording and the recording ball, requests a preview of the current frame, then
     * pauses the core. The preview is always sized for a portrait container, and its result
     * arrives later on mHandler.
     */
    fun pause() {
        if (isNotRetroViewInitialized()) return
        gifMaker?.pause()
        recordingFloatBall?.pause()
        takeScreenshotPreview { bitmap ->
            if (bitmap != null) {
                getContainerSize(false, ScreenshotPreviewSetter(this, bitmap))
            }
        }
        retroView.pause()
    }

    fun isGameRunning(): Boolean {
        if (isNotRetroViewInitialized()) return false
        return retroView.isRunning
    }

    /**
     * Mirrors pause. Auto-resume is switched on before the view resumes, and the preview is
     * cleared only once the first new frame has been drawn.
     */
    fun resume() {
        if (isNotRetroViewInitialized()) return
        gifMaker?.resume()
        recordingFloatBall?.resume()

        autoResume(true)
        retroView.resume()
        runOnFrameRendered { gamePadView.setScreenshotPreview(null) }
    }

    /**
     * Swaps the ROM inside the existing activity: closes the menu, stops GIF recording, resolves
     * and reads the new ROM, pauses the old game, optionally syncs saves, and then hands over to
     * setupNewRom.
     */
    private fun loadNewRom(intent: Intent) {
        // 先关闭菜单
        menuDialog.release(false)
        // 如果有gif在录制，则停止录制
        stopGifRecording()

        // 解析romFileResult
        val romFileResult = parseRomFileResult(intent)
        if (romFileResult == null) {
            toWelcomeActivity()
            return
        }

        // The old game's temp state must not be applied to the new ROM.
        FileUtils.deleteFile(tempStateFile)

        // 取消快进
        AppSettings.isFastForwardEnabled = false

        mRomFileResult = romFileResult
        val gameFilePath = romFileResult.gameFilePath
        gameFileName = FileNameBean(gameFilePath)
        serviceConnection.getService { it.notifyGame(gameFileName.name) }

        // 读gba文件
        val fileBytes = FileUtils.readFileBytes(File(gameFilePath))
        if (fileBytes == null) {
            toWelcomeActivity()
            return
        }
        // Auto-resume is turned off before pausing, so the old game stays paused until setupNewRom
        // resumes it.
        autoResume(false)
        pause()

        if (AppSettings.isSyncEnable &&
            SardineHolder.getInstance().hasConfig(this) &&
            NetworkUtils.isNetConnection()
        ) {
            // 下载云同步存档
            showLoadingDialog(getString(R.string.syncing_save_slot))
            SaveSlotUtils.downloadRemoteSaveSlot(
                romFileResult.sourceFilePath,
                gameFileName.name,
            ) {
                hideLoadingDialog()
                setupNewRom(fileBytes, romFileResult)
                // 同步历史存档
                SaveSlotUtils.syncHistorySaveSlot()
            }
        } else {
            setupNewRom(fileBytes, romFileResult)
        }
    }

    /**
     * Patches the ROM and reads battery memory. When a view exists, it resets that view with the
     * new bytes. Otherwise it builds a view from scratch in the same way as loadRetroViewData.
     */
    private fun setupNewRom(fileBytes: ByteArray, romFileResult: RomFileResult) {
        // 打补丁
        var romBytes = if (AppSettings.isAutoPatch) {
            PatchUtils.applyPatch(
                romFileResult.sourceFilePath,
                fileBytes,
                AppSettings.isUpsChecksumsEnable,
            )
        } else {
            fileBytes
        }

        AppSettings.romSizeCache = romBytes.size

        // 读电池内存（SRAM）
        val ramData = if (AppSettings.isAutoBatteryEnabled) {
            SaveSlotUtils.loadBatteryMemory(
                romFileResult.sourceFilePath,
                gameFileName.name,
            )?.takeIf { it.isNotEmpty() }?.also {
                Log.i(TAG_LOG, "Auto load battery memory, size=${it.size}")
            }
        } else {
            null
        }

        if (isRetroViewInitialized()) {
            // The save type is sent here as a core variable because a reset cannot change view
            // data. The viewData path sets it as a field instead.
            retroView.updateVariables(
                Variable("mgba_skip_bios", if (AppSettings.isBootBios) "OFF" else "ON"),
                Variable("mgba_use_bios", if (AppSettings.isUseBios) "ON" else "OFF"),
                Variable(
                    "mgba_gba_savetype",
                    RomUtils.saveTypeCorrection(romBytes, AppSettings.saveDataType.value).toString(),
                ),
            )
            // The core restarts with the new ROM and its battery data, which may be null, inside
            // the same view, so no new GL surface is created.
            retroView.reset2(romBytes, ramData)
            resume()
            runOnFrameRendered {
                // Only rtcType and cheats are applied again, because cheats are stored per game
                // name and the RTC mode has to be set for the new game. Display settings carry
                // over from the existing view.
                applySettings("rtcType", "cheats")
                // 加载自动存档（槽位10）
                if (AppSettings.isAutoLoadEnabled) {
                    SaveSlotUtils.loadLocalSaveSlot(gameFileName.name, 10)?.apply {
                        SaveSlotUtils.loadGameStateBytes(file)?.also {
                            unserializeState(it)
                        }
                    }
                }
            }
        } else {
            // This branch runs when no view was ever created, for example when the first launch
            // failed to load the core. A null core file sends the user to the welcome screen
            // instead.
            loadCoreFile()?.also { coreFile ->
                val myShader = AppSettings.myShader
                val coreVariables = ArrayList<Variable>().apply {
                    addAll(myShader.coreVariables)

                    add(Variable("mgba_skip_bios", if (AppSettings.isBootBios) "OFF" else "ON"))
                    add(Variable("mgba_use_bios", if (AppSettings.isUseBios) "ON" else "OFF"))
                }
                val sysDir = FilePathConfigs.getMgbaDirectory().absolutePath

                val viewData = GLRetroViewData(this).apply {
                    coreFilePath = coreFile.absolutePath
                    systemDirectory = sysDir
                    savesDirectory = sysDir
                    this.variables = coreVariables
                    shader = myShader.shaderConfig
                    rumbleEventsEnabled = AppSettings.isRumbleEnabled
                    preferLowLatencyAudio = AppSettings.isAudioLowLatency
                    hardware = 1
                    savetype = RomUtils.saveTypeCorrection(romBytes, AppSettings.saveDataType.value)
                    gameFilePath = null
                    gameFileBytes = romBytes
                    saveRAMState = ramData
                }
                initRetroView(viewData, null)
            }
        }
    }

    /**
     * Waits 200 ms, then reloads the ROM from its external source if possible. Otherwise it does a
     * plain core reset with battery memory applied again, then resumes and runs DeepResetAction
     * after a frame.
     */
    fun reset() {
        // 如果有gif在录制，则停止录制
        stopGifRecording()
        postDelayed({
            val sourceFilePath = mRomFileResult.sourceFilePath

            var isReload = false

            // 读电池内存（SRAM）
            val ramData = if (AppSettings.isAutoBatteryEnabled) {
                SaveSlotUtils.loadBatteryMemory(
                    sourceFilePath,
                    gameFileName.name,
                ).takeIf { it?.isNotEmpty() == true }?.also {
                    Log.i(TAG_LOG, "Auto load battery memory, size=${it.size}")
                }
            } else {
                null
            }
            // Only an external source file is processed again from disk, so changes to that file
            // or its patch are picked up. Internal files skip straight to the plain reset.
            if (!sourceFilePath.isNullOrEmpty() &&
                !FileUtils.isInternalFile(sourceFilePath)
            ) {
                // 重新处理一下源文件
                RomUtils.processFile(XFile(File(sourceFilePath)))?.also { result ->
                    var fileBytes = FileUtils.readFileBytes(File(result.gameFilePath))
                    if (fileBytes != null) {
                        isReload = true
                        // 打补丁
                        if (AppSettings.isAutoPatch) {
                            fileBytes = PatchUtils.applyPatch(
                                result.sourceFilePath,
                                fileBytes,
                                AppSettings.isUpsChecksumsEnable,
                            )
                        }
                        AppSettings.romSizeCache = fileBytes.size
                        retroView.updateVariables(
                            Variable("mgba_skip_bios", if (AppSettings.isBootBios) "OFF" else "ON"),
                            Variable("mgba_use_bios", if (AppSettings.isUseBios) "ON" else "OFF"),
                        )
                        retroView.reset2(fileBytes, ramData)
                    }
                }
            }
            if (!isReload) {
                retroView.reset()
                ramData?.also {
                    // A plain reset keeps the loaded ROM, so battery memory is put back
                    // separately.
                    retroView.unserializeSRAM(it)
                }
            }
            resume()
            runOnFrameRendered {
                DeepResetAction(isReload, this)()
                if (!isReload) {
                    // The hint toast appears only for a plain reset, where the ROM was not read
                    // again.
                    toast(R.string.omitted_reset_rom_hint)
                }
            }
        }, 200)
    }

    fun autoResume(isAuto: Boolean) {
        if (isNotRetroViewInitialized()) return
        retroView.setAutoResume(isAuto)
    }

    fun setGamePadEnabled(isEnable: Boolean) {
        gamePadView.isEnabled = isEnable
    }

    fun screenshot(): ScreenshotInfo {
        return retroView.screenshot()
    }

    /**
     * Delivers a bitmap of the current frame to block, or null when there is no view, the width is
     * 0, the API level is below 24, the surface is invalid, or the copy fails.
     */
    private fun takeScreenshotPreview(block: (Bitmap?) -> Unit) {
        if (isNotRetroViewInitialized()) {
            block(null)
            return
        }

        val w = retroView.width
        val h = retroView.height
        if (w == 0) {
            block(null)
            return
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (retroView.holder.surface.isValid) {
                val dest = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
                PixelCopy.request(retroView, dest, { result ->
                    if (result == PixelCopy.SUCCESS) {
                        // In landscape with stretch-to-fit, the whole view is the game picture.
                        // Otherwise the copy is cropped to the video rectangle worked out from the
                        // view's viewport.
                        if (w > h && AppSettings.isStretchToFit) {
                            block(dest)
                        } else {
                            val rect = BaseGamePadView.createVideoSceneRect(w, h, retroView.viewport)
                            block(Bitmap.createBitmap(dest, rect.left.toInt(), rect.top.toInt(), rect.width().toInt(), rect.height().toInt()))
                        }
                    } else {
                        block(null)
                    }
                }, mHandler)
                return
            }
        }

        block(null)
    }

    /**
     * Returns null when there is no view or while a restore is still pending, so callers such as
     * onPause do not save half-applied state.
     */
    fun serializeState(): ByteArray? {
        if (isNotRetroViewInitialized()) return null
        if (isGameStateRecovering.get()) {
            return null
        }
        return retroView.serializeState()
    }

    fun unserializeState(stateBytes: ByteArray) {
        if (isNotRetroViewInitialized()) return
        // The flag is set synchronously, before the restore is queued. Any serializeState call in
        // between therefore returns null instead of the old state.
        isGameStateRecovering.set(true)
        runOnGLThread {
            retroView.unserializeState(stateBytes)
            isGameStateRecovering.set(false)
        }
    }

    /**
     * The speed icon is shown for any speed other than 1.
     */
    fun setFastForwardSpeed(speed: Float) {
        retroView.setFrameSpeed(speed)
        showSpeedIconView(speed != 1f)
    }

    fun setSolarSensorLevel(level: Int) {
        // Out-of-range levels are clamped, so 15 becomes 10 and -2 becomes 0. The clamped value is
        // stored and then sent to the core as text.
        solarLevel = level.coerceIn(0, 10)
        retroView.updateVariables(Variable("mgba_solar_sensor_level", "$solarLevel"))
    }

    /**
     * Read by pause and resume to pause and resume recording. The setter is private so only this
     * class replaces it.
     */
    internal var gifMaker: OptimizedGifMaker? = null
        private set
    /**
     * A non-null job means recording is active. isGifRecording depends only on this field.
     */
    private var gifJob: Job? = null
    private var recordingFloatBall: RecordingFloatBall? = null

    /**
     * Toggles recording. The job is assigned only inside the frame-rendered callback, so
     * isGifRecording stays false until the first frame after the request.
     */
    fun startStopGifRecording() {
        if (isGifRecording()) {
            stopGifRecording()
        } else {
            // 初始化悬浮球
            if (recordingFloatBall == null) {
                // The ball is created once and reused. Both a tap and its auto-stop end the
                // recording.
                recordingFloatBall = RecordingFloatBall(this).apply {
                    setOnClickListener {
                        stopGifRecording()
                    }
                    setOnAutoStopListener {
                        stopGifRecording()
                    }
                }
            }

            // 开始录屏
            val gifFile = File(
                FilePathConfigs.getScreenshotDirectory(),
                "${gameFileName.name}_${DateUtils.currentTimeMillis()}.gif",
            )
            gifMaker = OptimizedGifMaker(this, gifFile)
            runOnFrameRendered {
                gifJob = lifecycleScope.launch {
                    ioExecute(GifRecordingBlock(this@EmulatorActivity))
                }
            }

            recordingFloatBall?.show()
        }
    }

    private fun stopGifRecording() {
        // The ball is hidden at once, while the rest of the work waits for a rendered frame.
        recordingFloatBall?.hide()
        // gif录制要等到下一帧画面来了才做
        runOnFrameRendered {
            gifJob?.cancel()
            gifJob = null

            // gifMaker is cleared before close begins, so pause and resume no longer reach the
            // maker that is closing.
            val tempGifMaker = gifMaker
            gifMaker = null

            tempGifMaker?.close {
                val gifFile = tempGifMaker.file
                // After closing, a GIF file that exists is announced to the media system and
                // confirmed. Otherwise the path is deleted and a failure toast is shown.
                if (FileUtils.existsFile(gifFile)) {
                    NotifyFileUpdateUtils.notifyFile(this, gifFile)
                    toastBottom(getString(R.string.gif_saved_, gifFile.name))
                } else {
                    FileUtils.deleteFile(gifFile)
                    toastBottom(getString(R.string.gif_recording_failed))
                }
            }
        }
    }

    fun isGifRecording() = gifJob != null

    /**
     * The caller returns the changed setting names as a string array. Nothing happens when the
     * array is missing.
     */
    fun applySettingsResult(result: ActivityResult) {
        val changedSettings = result.data?.getStringArrayExtra("changedSettings")
        if (changedSettings != null) {
            applySettings(*changedSettings)
        }
    }

    /**
     * Writes the given state bytes to slot 10, with a screenshot taken at the moment of the call,
     * and only when auto-save is enabled.
     */
    internal fun autoSave(bytes: ByteArray) {
        if (AppSettings.isAutoSaveEnabled) {
            val screenshotInfo = screenshot()
            // 自动存档（槽位10）
            SaveSlotUtils.saveGameState(
                gameFileName.name,
                10,
                screenshotInfo,
                bytes,
            )
        }
    }

    /**
     * Captures the core's SRAM now and stores it under the source path and game name.
     */
    internal fun saveBatteryMemory() {
        SaveSlotUtils.saveBatteryMemory(
            mRomFileResult.sourceFilePath,
            gameFileName.name,
            retroView.serializeSRAM(),
        )
    }

    /**
     * Applies each named setting once, because the names are deduplicated, and ignores unknown
     * names. isLandscape defaults to the current orientation, but onOrientationChanged passes the
     * new one.
     */
    internal fun applySettings(
        vararg settings: String,
        isLandscape: Boolean = this.isLandscape(),
    ) {
        // If "isStretchToFit" has already run in landscape during the same call, "viewport" does
        // not overwrite the stretch viewport.
        var isViewportRefresh = false
        settings.toHashSet().forEach {
            when (it) {
                "maxFrameSkips" -> {
                    val maxFrameSkips = AppSettings.maxFrameSkips
                    // A value of 0 turns frame skipping off. Any other value skips at a fixed
                    // interval: for example, 2 sends "fixed_interval" with an interval of "2".
                    retroView.updateVariables(
                        Variable(
                            "mgba_frameskip",
                            if (maxFrameSkips == 0) "disabled" else "fixed_interval",
                        ),
                        Variable("mgba_frameskip_interval", "$maxFrameSkips"),
                    )
                }

                "cheats" -> {
                    // All cheats are cleared first, so cheats that were turned off since the last
                    // call are removed before the enabled ones are added again, one code at a
                    // time.
                    retroView.resetCheat()
                    if (AppSettings.isCheatsEnable) {
                        val enabledCheats = CheatUtils.loadEnabledCheats(gameFileName.name)
                        enabledCheats.forEach { info ->
                            info.codes.forEach { code ->
                                retroView.setCheat(info.type.mgbaCheatType, true, code)
                            }
                        }
                    }
                }
                "solar" -> {
                    val level = AppSettings.solarSensorLevel
                    // SENSOR lets the light sensor set the level and BUTTON hands control to the
                    // volume keys. Any other value is a fixed level, applied once the sensor is
                    // stopped.
                    when (level) {
                        SolarSensorLevel.SENSOR -> lightSensor.start()
                        SolarSensorLevel.BUTTON -> lightSensor.stop()
                        else -> {
                            lightSensor.stop()
                            setSolarSensorLevel(level.value)
                        }
                    }
                }

                "screenOrientation" -> {
                    val screenOrientation = AppSettings.gameScreenOrientation
                    if (screenOrientation == GameScreenOrientation.AUTO) {
                        // Only AUTO orientation uses the tilt sensor.
                        tiltSensor.start()
                    } else {
                        tiltSensor.stop()
                    }
                    requestedOrientation = screenOrientation.value
                }

                "audioVolume" -> {
                    // Turning audio off sets the volume to 0 instead of changing the stored
                    // volume.
                    retroView.setAudioVolume(if (AppSettings.isAudioEnabled) AppSettings.audioVolume else 0)
                }

                "isStretchToFit" -> if (isLandscape) {
                    isViewportRefresh = true
                    if (AppSettings.isStretchToFit) {
                        // Stretching fills the whole viewport, and the aspect ratio becomes the
                        // landscape container's ratio. For example, 2200x1080 gives about 2.04.
                        retroView.setViewport(RectF(0f, 0f, 1f, 1f))
                        getContainerSize(true) {
                            retroView.setAspectRatio(it.width.toFloat() / it.height)
                        }
                    } else {
                        retroView.setViewport(virtualGamePadConfigs.getLandscapeViewport())
                        retroView.setAspectRatio(-1f)
                    }
                } else {
                    retroView.setAspectRatio(-1f)
                }

                "keymapping" -> {
                    keymappingConfig = KeymappingUtils.loadKeymappingConfig(
                        this,
                        AppSettings.keyMappingConfigName,
                    )
                }

                "layoutOpacity" -> {
                    // The speed icon uses the same opacity as the pad so the two look consistent.
                    gamePadView.setOpacity(AppSettings.padOpacity)
                    speedIconView.setOpacity(AppSettings.padOpacity)
                }
                "layoutConfigs" -> {
                    // The config is loaded again so that later viewport calculations use the new
                    // layout.
                    virtualGamePadConfigs = PadUtils.loadLayoutConfig(this, AppSettings.layoutConfigName)
                    gamePadView.setIconConfigs(virtualGamePadConfigs, AppSettings.padOpacity)
                }
                "vkeypadEnable" -> {
                    gamePadView.isEnabled = AppSettings.isVkeypadEnable
                }
                "shader" -> {
                    val myShader = AppSettings.myShader
                    retroView.setShader(myShader.shaderConfig)
                    retroView.updateVariables(*myShader.coreVariables)
                }
                "isRumbleEnabled" -> retroView.setRumbleEnabled(AppSettings.isRumbleEnabled)
                "viewport" -> {
                    // Landscape uses the config's fixed landscape viewport. Portrait works out a
                    // viewport from the measured container, which may wait for layout.
                    if (isLandscape) {
                        if (!isViewportRefresh) {
                            retroView.setViewport(virtualGamePadConfigs.getLandscapeViewport())
                        }
                    } else {
                        getContainerSize(false) {
                            retroView.setViewport(
                                virtualGamePadConfigs.getPortraitViewport(
                                    it.width,
                                    it.height,
                                ),
                            )
                        }
                    }
                }
                "isImmersive" -> onOrientationChanged()
                "rtcType" -> {
                    val rtcType = AppSettings.rtcType
                    // FAKE_EPOCH and FIXED pass their stored times to the core. Any other type
                    // falls back to NO_OVERRIDE with the current wall-clock time.
                    when (rtcType) {
                        GameRtcType.FAKE_EPOCH -> {
                            retroView.setRTC(rtcType.value, AppSettings.rtcFakeTime)
                        }
                        GameRtcType.FIXED -> {
                            retroView.setRTC(rtcType.value, AppSettings.rtcFixedTime)
                        }
                        else -> {
                            retroView.setRTC(GameRtcType.NO_OVERRIDE.value, System.currentTimeMillis())
                        }
                    }
                }
                "fastForwardSpeed" -> {
                    // A new speed takes effect at once only while fast forward is active.
                    // Otherwise it is used the next time fast forward is switched on.
                    if (AppSettings.isFastForwardEnabled) {
                        setFastForwardSpeed(AppSettings.fastForwardSpeed)
                    }
                }
            }
        }
    }

    private fun showSpeedIconView(isShow: Boolean) {
        // The icon appears only when both the caller asks for it and the speed icon setting is on,
        // and it always shows the configured fast-forward speed.
        speedIconView.isVisible = isShow && AppSettings.isSpeedIconEnable
        if (speedIconView.isVisible) {
            speedIconView.setText("${AppSettings.fastForwardSpeed.toShortString()}x")
        }
    }

    private fun updateStatusBar(isLandscape: Boolean) {
        // Landscape hides the status bar, using the immersive flag. Portrait shows it in this
        // activity's color.
        if (isLandscape) {
            StatusBarUtils.setFullScreen(this, true, AppSettings.isImmersive)
        } else {
            StatusBarUtils.setFullScreen(this, false, false)
            StatusBarUtils.setColor(this, statusBarColor())
        }
    }

    private fun onOrientationChanged(isLandscape: Boolean = this.isLandscape()) {
        updateStatusBar(isLandscape)
        // The status bar changes at once, while the viewport is recomputed in a posted task that
        // runs after pending layout work on the container.
        padContainer.post {
            applySettings("isStretchToFit", "viewport", isLandscape = isLandscape)
        }
    }

    private fun toCheatsActivity() {
        val intent = Intent(this, CheatsActivity::class.java)
        intent.putExtra("gameFileName", gameFileName.name)
        // Whatever settings the cheats screen reports as changed are applied when it returns,
        // which normally includes the cheat list.
        launcher.launch(intent) { result ->
            applySettingsResult(result)
        }
    }

    internal fun handleRumbleEvent(rumbleEvent: RumbleEvent) {
        // Every rumble event causes the same vibration, whatever its contents, but only when
        // rumble is enabled.
        if (AppSettings.isRumbleEnabled) VibratorUtils.vibrate()
    }

    override fun statusBarColor(): Int {
        // Black surrounds the game picture in portrait.
        return Color.BLACK
    }
}
