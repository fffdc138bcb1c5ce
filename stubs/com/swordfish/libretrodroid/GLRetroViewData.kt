// Stand-in for the emulator core library com.swordfish.libretrodroid (not rebuilt here): what a
// GLRetroView is started with. The core and audio fields are kept but unused by the stand-in.
package com.swordfish.libretrodroid

import android.content.Context

class GLRetroViewData(context: Context) {
    var coreFilePath: String? = null
    var systemDirectory: String = context.filesDir.absolutePath
    var savesDirectory: String = context.filesDir.absolutePath
    var variables: List<Variable> = emptyList()
    var shader: ShaderConfig = ShaderConfig("default")
    var rumbleEventsEnabled = false
    var preferLowLatencyAudio = false
    var hardware = 0

    /** -1 auto, 0 none, 1 SRAM, 2 flash 64K, 3 flash 128K, 4 EEPROM, 5 EEPROM 512, 6 SRAM 64K. */
    var savetype = -1
    var gameFilePath: String? = null
    var gameFileBytes: ByteArray? = null
    var saveRAMState: ByteArray? = null
}
