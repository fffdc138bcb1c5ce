// Stand-in for the emulator core library com.swordfish.libretrodroid (not rebuilt here): a named
// shader choice. Open, so the app defines its own presets; the stand-in renders nothing with it.
package com.swordfish.libretrodroid

open class ShaderConfig(val name: String)
