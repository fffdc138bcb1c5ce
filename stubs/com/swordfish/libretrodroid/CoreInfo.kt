// Stand-in for the emulator core library com.swordfish.libretrodroid (not rebuilt here): the name,
// version and file types of a core.
package com.swordfish.libretrodroid

class CoreInfo(
    val name: String,
    val version: String,
    val types: String,
    val needFullPath: Boolean = false,
    val blockExtract: Boolean = false,
)
