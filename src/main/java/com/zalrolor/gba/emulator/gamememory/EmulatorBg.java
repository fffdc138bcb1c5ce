/*
 * Describes the GBA background layers currently set up in emulator memory and renders them to
 * Android bitmaps. getAvailableBgs and getBgInfo decode the display-control halfword at 0x04000000
 * and, for tiled layers, the per-layer control halfword, into a BgInfo. BgInfo then derives the
 * layer's pixel size and locates single map entries with getTile. makeImage either draws a
 * bitmap-mode frame here or hands a tiled layer to EmulatorTile.getBgImage, which calls back into
 * getTile for every 8x8 cell. Register fields in a BgInfo are captured when getBgInfo runs, while
 * map entries and pixel data are read again on each call.
 */
package com.zalrolor.gba.emulator.gamememory;

import android.graphics.Bitmap;

/**
 * 背景层类型
 */
public class EmulatorBg {
    /**
     * One decoded background map entry; for bitmap layers only mapAddr is meaningful, and tileId
     * and palette are -1.
     */
    public static class BgTile {
        public int tileId;
        public int mapAddr;
        public boolean hFlip;
        public boolean vFlip;
        public int palette;
    }

    /**
     * 描述一张背景
     */
    public static class BgInfo {
        public int bg;
        public int mode;
        public int priority;
        public int charBase;
        public boolean color256;
        public int screenBase;
        public int screenSize;
        public boolean bitmapMode;
        public boolean affine;
        /**
         * Page select for modes 4 and 5, taken from display-control bit 4; it stays 0 in mode 3.
         */
        public int frame;
        public int bitmapAddr;
        /**
         * tileBaseAddr is VRAM plus charBase × 0x4000 and mapBaseAddr is VRAM plus screenBase ×
         * 0x800; both are filled only for tiled layers.
         */
        public int tileBaseAddr;
        public int mapBaseAddr;

        /**
         * 获取图像宽度
         *
         * @return 宽度（像素）
         */
        public int getWidth() {
            // Bitmap modes have fixed frame sizes: 240 wide in modes 3 and 4, 160 in mode 5; any
            // other mode falls through to the tiled size tables.
            if (bitmapMode) {
                switch (mode) {
                    case 3:
                    case 4:
                        return 240;
                    case 5:
                        return 160;
                }
            }

            // Affine maps are square, starting at 128 pixels and doubling per screenSize step, so
            // screenSize 2 gives 512.
            if (affine) {
                switch (screenSize) {
                    case 0:
                        return 128;
                    case 1:
                        return 256;
                    case 2:
                        return 512;
                    case 3:
                        return 1024;
                }
            } else {
                // Sizes 1 and 3 of a text map put two screen blocks side by side, giving 512
                // pixels of width; sizes 0 and 2 are 256 wide.
                switch (screenSize) {
                    case 0:
                    case 2:
                        return 256;
                    case 1:
                    case 3:
                        return 512;
                }
            }
            // Reached only for a screenSize outside 0..3, which getBgInfo never stores because it
            // masks the field to two bits.
            return 0;
        }

        /**
         * 获取图像高度
         *
         * @return 高度（像素）
         */
        public int getHeight() {
            if (bitmapMode) {
                switch (mode) {
                    case 3:
                    case 4:
                        return 160;
                    case 5:
                        return 128;
                }
            }

            if (affine) {
                switch (screenSize) {
                    case 0:
                        return 128;
                    case 1:
                        return 256;
                    case 2:
                        return 512;
                    case 3:
                        return 1024;
                }
            } else {
                // Sizes 2 and 3 of a text map stack two screen blocks vertically, giving 512
                // pixels of height; sizes 0 and 1 are 256 tall.
                switch (screenSize) {
                    case 0:
                        return 256;
                    case 2:
                    case 3:
                        return 512;
                    case 1:
                        return 256;
                }
            }
            return 0;
        }

        /**
         * 获取指定位置的图块数据
         *
         * @param x 图块在图像中的x坐标
         * @param y 图块在图像中的y坐标
         * @return 一个图块
         */
        public BgTile getTile(int x, int y) {
            // A bitmap layer has no map, so x and y pick an 8x8 pixel cell and mapAddr is the
            // address of its top-left pixel; modes 3 and 5 use 2 bytes per pixel and mode 4 uses
            // one. For x=1, y=1 in mode 3 the address is (1*8*240 + 8)*2 = 3856 bytes past
            // bitmapAddr.
            if (bitmapMode) {
                BgTile tile = new BgTile();
                tile.tileId = -1;
                tile.palette = -1;
                tile.hFlip = false;
                tile.vFlip = false;
                int addr = -1;

                switch (mode) {
                    case 3:
                        addr = bitmapAddr + (y * 8 * 240 + x * 8) * 2;
                        break;
                    case 4:
                        addr = bitmapAddr + y * 8 * 240 + x * 8;
                        break;
                    case 5:
                        addr = bitmapAddr + (y * 8 * 160 + x * 8) * 2;
                        break;
                }

                tile.mapAddr = addr;
                return tile;
            }

            BgTile tile = new BgTile();

            if (!affine) {
                // 每32x32个图块为一个屏幕块
                int blockX = x >> 5;
                int blockY = y >> 5;
                int col = x & 31;
                int row = y & 31;
                int r;
                // Chooses the 2 KB screen block that holds the entry: size 1 lays blocks left to
                // right, size 2 top to bottom and size 3 as a 2x2 grid, while size 0 has one
                // block, so r stays 0. With size 3, x=40 and y=5 give blockX=1, blockY=0, col=8,
                // row=5 and r=1.
                switch (screenSize) {
                    case 1:
                        r = blockX;
                        break;
                    case 2:
                        r = blockY;
                        break;
                    case 3:
                        r = blockX + blockY * 2;
                        break;
                    default:
                        r = 0;
                        break;
                }

                int mapAddr = mapBaseAddr + 32 * 32 * 2 * r;

                // Each text map entry is a little-endian halfword, 32 per row; continuing the
                // example, tileAddr = mapBaseAddr + 2048 + 16 + 320.
                int tileAddr = mapAddr + col * 2 + row * 32 * 2;
                int data = readU16(tileAddr);
                tile.mapAddr = tileAddr;
                // Entry bits: 0-9 hold the tile number, 10 the horizontal flip, 11 the vertical
                // flip and 12-15 the palette bank.
                tile.tileId = data & 0x3ff;
                tile.hFlip = (data & 0x400) != 0;
                tile.vFlip = (data & 0x800) != 0;
                tile.palette = (data >> 12) & 0xf;
            } else {
                // Affine maps hold one byte per tile with no flip or palette bits. Their row
                // length in tiles is 16 shifted by screenSize, matching the width table:
                // screenSize 1 gives 32 tiles, or 256 pixels.
                int stride = 0x10 << screenSize;
                tile.mapAddr = mapBaseAddr + y * stride + x;
                tile.tileId = readByte(tile.mapAddr) & 0xff;
                tile.hFlip = tile.vFlip = false;
                tile.palette = 0;
            }
            return tile;
        }

        /**
         * 绘制图像
         *
         * @return 一张画好图的Bitmap
         */
        public Bitmap makeImage() {
            if (bitmapMode) {
                return makeBitmapMode(this);
            } else {
                return makeTileMode(this);
            }
        }
    }

    /**
     * 获取可用的背景信息
     * <p>
     * 通过读取内存中的相应位置获得信息
     * 根据当前模式判断可用的背景
     *
     * @return 一个背景列表
     */
    public static int[] getAvailableBgs() {
        // Bits 0-2 of display control select the video mode; the returned numbers are the layers
        // that mode can show, and modes 6 and 7 give an empty array.
        int dispCnt = readU16(0x04000000);
        int mode = dispCnt & 7;

        switch (mode) {
            case 0:
                return new int[]{0, 1, 2, 3};
            case 1:
                return new int[]{0, 1, 2};
            case 2:
                return new int[]{2, 3};
            case 3:
            case 4:
            case 5:
                return new int[]{2};
            default:
                return new int[0];
        }
    }

    /**
     * 获取背景信息
     *
     * @param bg 第几个背景
     * @return 背景信息
     */
    public static BgInfo getBgInfo(int bg) {
        BgInfo bgInfo = new BgInfo();
        bgInfo.bg = bg;
        int dispCnt = readU16(0x04000000);
        bgInfo.mode = dispCnt & 7;
        // Only layer 2 is a bitmap in modes above 2; its info then carries just mode, frame and
        // bitmapAddr, and the control-register fields stay 0.
        bgInfo.bitmapMode = (bg == 2 && bgInfo.mode > 2);
        if (bgInfo.bitmapMode) {
            if (bgInfo.mode != 3) {
                bgInfo.frame = (dispCnt >> 4) & 1;
            }
            switch (bgInfo.mode) {
                case 3:
                    bgInfo.bitmapAddr = 0x06000000;
                    break;
                case 4:
                case 5:
                    // Page 1 of modes 4 and 5 starts 0xA000 bytes into VRAM.
                    bgInfo.bitmapAddr = bgInfo.frame != 0 ? 0x0600A000 : 0x06000000;
                    break;
            }

            return bgInfo;
        }

        // Layer control halfwords sit two bytes apart from 0x04000008. For bgCnt 0x4A04 this gives
        // priority 0, charBase 1 (tileBaseAddr 0x06004000), screenBase 10 (mapBaseAddr
        // 0x06005000), screenSize 1 and 16 colours.
        int bgCnt = readU16(0x04000008 + bg * 2);
        bgInfo.priority = bgCnt & 3;
        bgInfo.charBase = (bgCnt >> 2) & 3;
        bgInfo.color256 = ((bgCnt >> 7) & 1) != 0;
        bgInfo.screenBase = (bgCnt >> 8) & 31;
        bgInfo.screenSize = (bgCnt >> 14) & 3;
        // Layer 2 in mode 1 and any layer in mode 2 are affine; affine tiles are 8bpp, so color256
        // is forced on whatever bit 7 says.
        bgInfo.affine = (bgInfo.mode == 1 && bg == 2) || bgInfo.mode == 2;
        bgInfo.color256 |= bgInfo.affine;
        bgInfo.tileBaseAddr = 0x06000000 + (bgInfo.charBase * 0x4000);
        bgInfo.mapBaseAddr = 0x06000000 + (bgInfo.screenBase * 0x800);

        return bgInfo;
    }

    /**
     * 绘制位图类型背景
     *
     * @param bg 描述背景的信息
     * @return 绘制好的位图
     */
    private static Bitmap makeBitmapMode(BgInfo bg) {
        int w = bg.getWidth();
        int h = bg.getHeight();
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // Pixels are read row-major, so index i is x = i % w, y = i / w, and setPixels uses w as
        // the row stride. Modes 3 and 5 store 15-bit colours directly, while mode 4 stores one
        // byte per pixel that indexes the full 256-entry background palette.
        switch (bg.mode) {
            case 3: {
                int len = w * h;
                int[] bmpArr = new int[len];
                int addr = bg.bitmapAddr;
                for (int i = 0; i < len; i++) {
                    int gbaColor = readU16(addr + i * 2);
                    bmpArr[i] = EmulatorPalette.androidColor(gbaColor);
                }
                bitmap.setPixels(bmpArr, 0, w, 0, 0, w, h);
            }
            break;
            case 4: {
                int[] palette = EmulatorPalette.getBgPalette(-1);
                int len = w * h;
                int[] bmpArr = new int[w * h];
                int addr = bg.bitmapAddr;
                for (int i = 0; i < len; i++) {
                    int paletteNo = readByte(addr + i) & 255;
                    bmpArr[i] = palette[paletteNo];
                }
                bitmap.setPixels(bmpArr, 0, w, 0, 0, w, h);
            }
            break;
            case 5: {
                int len = w * h;
                int[] bmpArr = new int[w * h];
                int addr = bg.bitmapAddr;
                for (int i = 0; i < len; i++) {
                    int gbaColor = readU16(addr + i * 2);
                    bmpArr[i] = EmulatorPalette.androidColor(gbaColor);
                }
                bitmap.setPixels(bmpArr, 0, w, 0, 0, w, h);
            }
            break;
        }

        return bitmap;
    }

    /**
     * 绘制图块类型背景
     *
     * @param bg 描述背景的信息
     * @return 绘制好的位图
     */
    private static Bitmap makeTileMode(BgInfo bg) {
        return EmulatorTile.getBgImage(bg);
    }

    /**
     * Builds a little-endian halfword: bytes 0x34 and 0x12 give 0x1234.
     */
    private static int readU16(int address) {
        byte[] buff = new byte[2];
        EmulatorMemory.getInstance().readBytes(address, buff);
        return (buff[0] & 0xff) | ((buff[1] & 0xff) << 8);
    }

    /**
     * Returns the raw signed byte; callers mask it with 0xff before using it as an index.
     */
    private static byte readByte(int address) {
        return EmulatorMemory.getInstance().readByte(address);
    }
}
