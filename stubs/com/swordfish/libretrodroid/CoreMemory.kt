// Stand-in for the emulator core library com.swordfish.libretrodroid (not rebuilt here): the GBA
// memory map of the loaded game as byte arrays, and a process-wide read/write by GBA bus address of
// the current game's memory, as a native core's bridge would give.
package com.swordfish.libretrodroid

class CoreMemory(var rom: ByteArray, var sram: ByteArray) {
    val bios = ByteArray(0x4000)
    val ewram = ByteArray(0x40000)
    val iwram = ByteArray(0x8000)
    val io = ByteArray(0x400)
    val palette = ByteArray(0x400)
    val vram = ByteArray(0x18000)
    val oam = ByteArray(0x400)

    /** What a reset clears. */
    val ram = listOf(ewram, iwram, io, palette, vram, oam)

    /** What a state holds, in state order. */
    fun stateRegions() = ram + sram

    private fun region(address: Int): ByteArray? = when (address ushr 24) {
        0x00 -> bios
        0x02 -> ewram
        0x03 -> iwram
        0x04 -> io
        0x05 -> palette
        0x06 -> vram
        0x07 -> oam
        0x08, 0x09 -> rom
        else -> null
    }

    private fun offset(address: Int) = if (address ushr 24 >= 8) address - 0x08000000 else address and 0xFFFFFF

    /** The byte at a bus address; unmapped bytes read 0. */
    operator fun get(address: Int): Byte {
        val region = region(address) ?: return 0
        val offset = offset(address)
        return if (offset < region.size) region[offset] else 0
    }

    operator fun set(address: Int, value: Byte) {
        val region = region(address) ?: return
        val offset = offset(address)
        if (offset < region.size) region[offset] = value
    }

    companion object {
        /** The memory of the game that runs now, null when none does. */
        @Volatile
        @JvmStatic
        var current: CoreMemory? = null

        @JvmStatic
        fun read(address: Int): Byte = current?.get(address) ?: 0

        @JvmStatic
        fun write(address: Int, value: Byte) {
            current?.set(address, value)
        }
    }
}
