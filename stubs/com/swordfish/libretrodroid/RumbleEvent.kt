// Stand-in for the emulator core library com.swordfish.libretrodroid (not rebuilt here): the type of
// rumble events, made while the cartridge GPIO rumble pin is set.
package com.swordfish.libretrodroid

class RumbleEvent
