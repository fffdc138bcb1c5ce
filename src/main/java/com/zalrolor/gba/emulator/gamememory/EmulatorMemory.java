/*
 * A single shared instance that reads and writes running game memory one byte at a time through
 * CoreMemory, by bus address. The array methods walk consecutive addresses from the given start.
 * search scans those addresses for a byte pattern while polling a cancel flag.
 */
package com.zalrolor.gba.emulator.gamememory;

import com.swordfish.libretrodroid.CoreMemory;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 模拟器内存（按GBA总线地址读写运行中的游戏内存）
 * The bus spans 0x00000000 to 0x09FFFFFF. Unmapped bytes read as 0, and so does everything while no
 * game runs.
 */
public class EmulatorMemory {
    private static final int BUS_END = 0x0A000000;
    private static final EmulatorMemory instance = new EmulatorMemory();

    public static EmulatorMemory getInstance() {
        return instance;
    }

    public void readBytes(int address, byte[] dest) {
        for (int i = 0; i < dest.length; i++) {
            dest[i] = CoreMemory.read(address + i);
        }
    }

    public byte readByte(int address) {
        return CoreMemory.read(address);
    }

    /**
     * 读取无符号字节（0~255）
     */
    public void read(int address, int[] dest) {
        for (int i = 0; i < dest.length; i++) {
            dest[i] = CoreMemory.read(address + i) & 0xff;
        }
    }

    public void write(int address, int[] values) {
        for (int i = 0; i < values.length; i++) {
            // The cast keeps the low 8 bits, so 0x1FF and -1 are both written as 0xFF.
            CoreMemory.write(address + i, (byte) values[i]);
        }
    }

    /**
     * 搜索字节序列
     *
     * @return the address of the first match at or after start, or -1 when there is none or the
     * search was cancelled
     */
    public int search(byte[] pattern, int start, AtomicBoolean cancel) {
        // The bound keeps the last window inside the bus: a 4-byte pattern is last tried at
        // 0x09FFFFFC.
        for (int address = start; address <= BUS_END - pattern.length; address++) {
            // The flag is polled only when the address's low 16 bits are 0, so a cancel takes
            // effect at the next 64 KiB boundary.
            if ((address & 0xffff) == 0 && cancel.get()) {
                return -1;
            }
            int i = 0;
            while (i < pattern.length && CoreMemory.read(address + i) == pattern[i]) {
                i++;
            }
            if (i == pattern.length) {
                return address;
            }
        }
        return -1;
    }
}
