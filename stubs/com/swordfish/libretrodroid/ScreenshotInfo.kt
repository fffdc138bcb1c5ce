// Stand-in for the emulator core library com.swordfish.libretrodroid (not rebuilt here): a frame as
// little-endian RGB565 pixels, stride in pixels.
package com.swordfish.libretrodroid

class ScreenshotInfo(val pixels: ByteArray, val width: Int, val height: Int, val stride: Int)
