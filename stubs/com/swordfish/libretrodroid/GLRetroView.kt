// Stand-in for the emulator core library com.swordfish.libretrodroid (not rebuilt here): the game
// view, with no renderer, audio or CPU. It holds the game's GBA memory (CoreMemory, made current for
// the process) and, while running and not paused, steps about 60 frames a second times the frame
// speed on a thread named "GLThread ...": each frame writes the held keys into KEYINPUT, pokes the
// enabled raw cheats into memory, emits FrameRendered, emits save-data-synced when SRAM changed, and
// emits a rumble event while rumble is enabled and the cartridge GPIO rumble pin (bit 3 at 0x080000C4) is set.
// Screenshots are made from the mode-3 bitmap in VRAM; states hold RAM, I/O, palette, VRAM, OAM, SRAM.
package com.swordfish.libretrodroid

import android.content.Context
import android.graphics.RectF
import android.opengl.GLSurfaceView
import android.view.KeyEvent
import android.view.Surface
import android.view.SurfaceHolder
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.filterIsInstance
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

class GLRetroView(context: Context, private val data: GLRetroViewData) :
    GLSurfaceView(context), DefaultLifecycleObserver {

    sealed class GLRetroEvents {
        object FrameRendered : GLRetroEvents()
    }

    private val events = MutableSharedFlow<GLRetroEvents>(0, 1, BufferOverflow.DROP_OLDEST)
    val glRetroEvents: Flow<GLRetroEvents> = events
    val frameRenderedEvents: Flow<GLRetroEvents.FrameRendered> = events.filterIsInstance()
    private val saveDataSynced = MutableSharedFlow<Unit>(0, 1, BufferOverflow.DROP_OLDEST)
    val saveDataSyncedEvents: Flow<Unit> = saveDataSynced
    private val rumble = MutableSharedFlow<RumbleEvent>(0, 1, BufferOverflow.DROP_OLDEST)
    val rumbleEvents: Flow<RumbleEvent> = rumble
    @Volatile private var rumbleEnabled = data.rumbleEventsEnabled
    val coreInfo = CoreInfo("GBA stand-in", "1.0", "gba")

    private var viewportRect = RectF(0f, 0f, 1f, 1f)
    val viewport: RectF get() = viewportRect
    private var shaderConfig = data.shader
    private val coreVariables = data.variables.associate { it.key to it.value }.toMutableMap()
    private val cheats = CopyOnWriteArrayList<Pair<Int, ByteArray>>()
    private val tasks = LinkedBlockingQueue<Runnable>()

    @Volatile private var keys = 0
    @Volatile private var paused = false
    @Volatile private var destroyed = false
    @Volatile private var frameSpeed = 1f
    private var autoResume = true

    private val memory = CoreMemory(data.gameFileBytes ?: File(data.gameFilePath!!).readBytes(), newSram(data.saveRAMState))
    private var syncedSram = memory.sram.copyOf()

    val isRunning: Boolean get() = !paused && !destroyed

    init {
        CoreMemory.current = memory
        thread(name = "GLThread ${ids.incrementAndGet()}", isDaemon = true) { runFrames() }
    }

    private fun runFrames() {
        var next = System.nanoTime()
        while (!destroyed) {
            val task = tasks.poll(next - System.nanoTime(), TimeUnit.NANOSECONDS)
            if (task != null) {
                task.run()
                continue
            }
            next = System.nanoTime() + (16_666_667 / frameSpeed).toLong()
            if (!paused) frame()
        }
    }

    private fun frame() {
        val input = keys.inv() and 0x3FF
        memory[0x04000130] = input.toByte()
        memory[0x04000131] = (input shr 8).toByte()
        cheats.forEach { (address, bytes) -> bytes.forEachIndexed { i, b -> memory[address + i] = b } }
        events.tryEmit(GLRetroEvents.FrameRendered)
        if (!memory.sram.contentEquals(syncedSram)) {
            syncedSram = memory.sram.copyOf()
            saveDataSynced.tryEmit(Unit)
        }
        if (rumbleEnabled && memory[0x080000C4].toInt() and 8 != 0) rumble.tryEmit(RumbleEvent())
    }

    /** SRAM sized by the save type (the core option set last, else the view data's), filled from [state]. */
    private fun newSram(state: ByteArray?): ByteArray {
        val size = when (coreVariables["mgba_gba_savetype"]?.toIntOrNull() ?: data.savetype) {
            0 -> 0
            1 -> 0x8000
            2, 6 -> 0x10000
            3 -> 0x20000
            4 -> 0x2000
            5 -> 0x200
            else -> state?.size ?: 0x20000
        }
        return ByteArray(size).also { state?.copyInto(it, 0, 0, minOf(state.size, size)) }
    }

    // Nothing is drawn on a surface here, so the holder reports one that is not valid, as a device's
    // does before its surface is created (Robolectric's holder reports none at all).
    private val noSurface = Surface().apply { release() }

    override fun getHolder(): SurfaceHolder {
        val holder = super.getHolder()
        return if (holder.surface != null) holder else object : SurfaceHolder by holder {
            override fun getSurface() = noSurface
        }
    }

    override fun queueEvent(r: Runnable) {
        tasks.add(r)
    }

    override fun onResume(owner: LifecycleOwner) {
        if (autoResume) paused = false
    }

    override fun onPause(owner: LifecycleOwner) {
        paused = true
    }

    override fun onDestroy(owner: LifecycleOwner) {
        destroyed = true
        if (CoreMemory.current === memory) CoreMemory.current = null
    }

    fun sendKeyEvent(action: Int, keyCode: Int) {
        val bit = KEY_BITS.indexOf(keyCode)
        if (bit < 0) return
        keys = if (action == KeyEvent.ACTION_DOWN) keys or (1 shl bit) else keys and (1 shl bit).inv()
    }

    fun pause() {
        paused = true
    }

    fun resume() {
        paused = false
    }

    fun getAutoResume() = autoResume

    fun setAutoResume(autoResume: Boolean) {
        this.autoResume = autoResume
    }

    /**
     * Options are only stored here, and only newSram reads them, at the next reset2; the real view
     * passes them on to the running core.
     */
    fun updateVariables(vararg variables: Variable) {
        variables.forEach { coreVariables[it.key] = it.value }
    }

    fun reset() {
        // Only the RAM regions are zeroed, so ROM, SRAM and BIOS stay as they are; the real view
        // asks the core to reset the console.
        memory.ram.forEach { it.fill(0) }
    }

    fun reset2(romBytes: ByteArray, sram: ByteArray?) {
        memory.rom = romBytes
        memory.sram = newSram(sram)
        syncedSram = memory.sram.copyOf()
        reset()
    }

    /** A 4-byte header (format 1), then the regions of [CoreMemory.stateRegions]. */
    fun serializeState(): ByteArray {
        // This layout is the stub's own, while the real view returns the core's own save-state
        // bytes, so states do not carry over between the two.
        val regions = memory.stateRegions()
        val buffer = ByteBuffer.allocate(4 + regions.sumOf { it.size }).putInt(1)
        regions.forEach { buffer.put(it) }
        return buffer.array()
    }

    fun unserializeState(state: ByteArray) {
        val buffer = ByteBuffer.wrap(state, 4, state.size - 4)
        memory.stateRegions().forEach { buffer.get(it, 0, minOf(it.size, buffer.remaining())) }
    }

    fun serializeSRAM(): ByteArray = memory.sram.copyOf()

    fun unserializeSRAM(sram: ByteArray) {
        sram.copyInto(memory.sram, 0, 0, minOf(sram.size, memory.sram.size))
        syncedSram = memory.sram.copyOf()
    }

    /** The mode-3 bitmap in VRAM, BGR555 to little-endian RGB565, 240x160. */
    fun screenshot(): ScreenshotInfo {
        val pixels = ByteArray(240 * 160 * 2)
        for (i in 0 until 240 * 160) {
            val c = (memory.vram[i * 2].toInt() and 0xFF) or ((memory.vram[i * 2 + 1].toInt() and 0xFF) shl 8)
            val g = (c shr 5) and 0x1F
            val rgb565 = ((c and 0x1F) shl 11) or (g shl 6) or (g shr 4 shl 5) or ((c shr 10) and 0x1F)
            pixels[i * 2] = rgb565.toByte()
            pixels[i * 2 + 1] = (rgb565 shr 8).toByte()
        }
        return ScreenshotInfo(pixels, 240, 160, 240)
    }

    fun setViewport(viewport: RectF) {
        viewportRect = RectF(viewport)
    }

    fun setFrameSpeed(speed: Float) {
        frameSpeed = speed
    }

    fun resetCheat() {
        cheats.clear()
    }

    /** Only raw "address:value" codes (type 4) are applied; encrypted codes are not decoded here. */
    fun setCheat(type: Int, enable: Boolean, code: String) {
        val parts = code.split(':')
        if (type != 4 || !enable || parts.size != 2) return
        val value = parts[1].toLong(16)
        cheats += parts[0].toLong(16).toInt() to ByteArray((parts[1].length + 1) / 2) { (value shr (8 * it)).toByte() }
    }

    fun getShader() = shaderConfig

    fun setShader(shader: ShaderConfig) {
        shaderConfig = shader
    }

    // Nothing to act on in the stand-in: no picture scaling or audio.
    fun setAspectRatio(aspectRatio: Float) {}

    fun setAudioVolume(volume: Int) {}

    fun setRumbleEnabled(enabled: Boolean) {
        rumbleEnabled = enabled
    }

    /** The last clock override given by [setRTC]: its type and time, kept for callers to read back. */
    var rtc: Pair<Int, Long>? = null
        private set

    fun setRTC(type: Int, timeMs: Long) {
        rtc = type to timeMs
    }

    companion object {
        private val ids = AtomicInteger()

        /** KEYINPUT bit order: A, B, Select, Start, Right, Left, Up, Down, R, L. */
        private val KEY_BITS = intArrayOf(
            KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_B,
            KeyEvent.KEYCODE_BUTTON_SELECT, KeyEvent.KEYCODE_BUTTON_START,
            KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_LEFT,
            KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN,
            KeyEvent.KEYCODE_BUTTON_R1, KeyEvent.KEYCODE_BUTTON_L1,
        )
    }
}
