// Stand-in for the emulator core library com.swordfish.libretrodroid (not rebuilt here): one core
// option, key and value.
package com.swordfish.libretrodroid

class Variable(val key: String, val value: String, val description: String? = null)
