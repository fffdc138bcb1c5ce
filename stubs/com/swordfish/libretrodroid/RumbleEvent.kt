// Stand-in for the emulator core library com.swordfish.libretrodroid (not rebuilt here): the type of
// rumble events. The stand-in has no rumble hardware, so none is ever made.
package com.swordfish.libretrodroid

class RumbleEvent
