/*
 * Reads background or sprite palettes from palette memory and converts between the 15-bit GBA
 * colour format and Android ARGB ints. getPalette does the reading, the two wrappers choose the
 * half, and androidColor converts each entry.
 */
package com.zalrolor.gba.emulator.gamememory;

import android.graphics.Color;

/**
 * 调色板类型
 */
public class EmulatorPalette {
    /**
     * 读取调色板（从内存里读取）
     *
     * @param obj          表示是否为obj调色板
     * @param paletteIndex 调色板序号，0~15，若值为-1则读取全部
     * @return 调色板
     */
    public static int[] getPalette(boolean obj, int paletteIndex) {
        // Any index outside 0..15 reads all 16 banks (512 bytes, 256 colours); otherwise one
        // 32-byte bank is read, for example OBJ bank 2 at 0x05000240.
        boolean needRead16 = (paletteIndex < 0 || paletteIndex > 0xf);
        int palNum = needRead16 ? 16 : 1;

        int startAddr = 0x05000000 + (obj ? 0x200 : 0) + (palNum == 1 ? paletteIndex : 0) * 32;
        byte[] rawData = new byte[palNum * 32];
        EmulatorMemory.getInstance().readBytes(startAddr, rawData);

        int[] res = new int[palNum * 16];

        for (int i = 0; i < rawData.length; i += 2) {
            int color = (rawData[i] & 0xff) | ((rawData[i + 1] & 0xff) << 8);
            res[i / 2] = androidColor(color);
        }

        return res;
    }

    /**
     * 读取背景调色板（从内存里读取）
     *
     * @param paletteIndex 调色板序号，0~15，若值为-1则读取全部
     * @return 调色板
     */
    public static int[] getBgPalette(int paletteIndex) {
        return getPalette(false, paletteIndex);
    }

    /**
     * 读取OBJ调色板（从内存里读取）
     *
     * @param paletteIndex 调色板序号，0~15，若值为-1则读取全部
     * @return 调色板
     */
    public static int[] getObjPalette(int paletteIndex) {
        return getPalette(true, paletteIndex);
    }

    public static int androidColor(int color) {
        // Each 5-bit channel is scaled to 8 bits by moving it to the top bits, so 0x7FFF gives 248
        // for red, green and blue.
        int r = color & 0x1f;
        int g = (color & 0x3e0) >> 2;
        int b = (color & 0x7c00) >> 7;

        return Color.argb(0xff, r << 3, g, b);
    }

    public static int gbaColor(int color) {
        // Reverses androidColor by keeping the top 5 bits of each 8-bit channel and dropping
        // alpha, so 0xF8F8F8 packs back to 0x7FFF.
        int r = (0xff0000 & color) >> 19;
        int g = (0xff00 & color) >> 11;
        int b = (0xff & color) >> 3;

        return (b << 10) | (g << 5) | r;
    }
}
