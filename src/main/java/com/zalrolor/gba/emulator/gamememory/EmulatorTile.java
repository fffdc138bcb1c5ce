/*
 * Reads sprite and background tile graphics from VRAM and turns them into images. getObjTile
 * gathers a sprite's tiles into an IndexedBitmap with its OBJ palette. getBgImage draws a whole
 * tiled background by asking BgInfo.getTile for each 8x8 cell and looking colours up in the
 * background palette. Both pass raw tile bytes through formatImgBytes, which lays the pixels out
 * as a w by h image with rows stored bottom to top, and getBgImage depends on that order when it
 * applies flips.
 */
package com.zalrolor.gba.emulator.gamememory;

import android.graphics.Bitmap;

import com.zalrolor.gba.emulator.bean.ByteSparseArray;
import com.zalrolor.gba.emulator.bean.IndexedBitmap;

import java.nio.ByteBuffer;

/**
 * 图块类型
 */
public class EmulatorTile {
    /**
     * 读取1个OBJ图块的字节（从内存里读取）
     *
     * @param b   缓冲区，存放结果
     * @param idx 图块序号
     */
    private static void getObjTileBytes(byte[] b, int idx) {
        // Sprite tiles start at 0x06010000 and idx counts 32-byte units, so an 8bpp tile spans two
        // indices; the number of bytes read is the buffer's length.
        EmulatorMemory.getInstance().readBytes(0x06010000 + idx * 32, b);
    }

    /**
     * 读取OBJ图块（从内存里读取）
     *
     * @param idx      图块序号
     * @param w        宽(像素
     * @param h        高(像素
     * @param stride   每行图块的间隔
     * @param color256 256色代表8bpp，16色代表4bpp
     * @param palette  调色板序号
     * @return 图块
     */
    public static IndexedBitmap getObjTile(int idx, int w, int h,
                                           int stride, boolean color256, int palette) {
        int tx = w / 8;
        int ty = h / 8;

        byte[] bdata;

        // When tile rows are contiguous, either in 1D mapping or with no stride given, the whole
        // sprite is one read of tx*ty tiles at 32 or 64 bytes each.
        if (stride <= 0 || stride == tx) {
            //直接在内存中读取所有数据
            bdata = new byte[tx * ty * (color256 ? 64 : 32)];
            getObjTileBytes(bdata, idx);
        } else {
            //根据stride（图块间隔）读取所有数据
            ByteBuffer bb = ByteBuffer.allocate(w * h / (color256 ? 1 : 2));

            // Otherwise each row of tx tiles is read stride units after the previous one: a 16x16
            // 16-colour sprite with stride 32 reads 64 bytes at idx and 64 at idx+32 into a
            // 128-byte buffer.
            byte[] tmp = new byte[tx * (color256 ? 64 : 32)];
            for (int j = 0; j < ty; j++) {
                getObjTileBytes(tmp, j * stride + idx);
                bb.put(tmp);
            }
            bdata = bb.array();
        }

        // 8bpp sprites index all 256 OBJ colours, while 16-colour ones use only the selected bank.
        int[] palette_data = EmulatorPalette.getObjPalette(color256 ? -1 : palette);

        byte[] bd = formatImgBytes(w, h, bdata, color256);
        return new IndexedBitmap(w, h, bd, palette_data);
    }

    private static void getBgTileBytes(byte[] b, int tileBase, int idx, boolean color256) {
        EmulatorMemory.getInstance().readBytes(tileBase + idx * (color256 ? 64 : 32), b);
    }

    /**
     * 读取BG图块（从内存里读取）
     *
     * @param bg 说明背景的信息
     * @return 图块
     */
    public static Bitmap getBgImage(EmulatorBg.BgInfo bg) {
        int w = bg.getWidth();
        int h = bg.getHeight();
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        int[] barr = new int[w * h];

        byte[] bytes = new byte[bg.color256 ? 64 : 32];
        int tx = w / 8, ty = h / 8;

        int[] palette = EmulatorPalette.getBgPalette(-1);
        for (int iy = 0; iy < ty; iy++) {
            for (int ix = 0; ix < tx; ix++) {
                EmulatorBg.BgTile tile = bg.getTile(ix, iy);
                // Background tile numbers are scaled by the tile size for the layer's colour
                // depth, unlike the fixed 32-byte unit used for sprites.
                getBgTileBytes(bytes, bg.tileBaseAddr, tile.tileId, bg.color256);
                byte[] bd = formatImgBytes(8, 8, bytes, bg.color256);

                int tile_x = 8 * ix;
                int tile_y = 8 * iy;

                // 16-colour tiles take their bank from the map entry, so bank 3 with pixel value 5
                // reads palette[53].
                int offset = bg.color256 ? 0 : tile.palette * 16;

                for (int py = 0; py < 8; py++) {
                    // formatImgBytes returns tile rows in reverse order, so an unflipped tile
                    // reads row 7 - py and a vertically flipped one reads py; columns are not
                    // reversed, so horizontal flip uses 7 - px.
                    int y = tile.vFlip ? py : (7 - py);
                    for (int px = 0; px < 8; px++) {
                        int x = tile.hFlip ? (7 - px) : px;
                        int bdx = bd[y * 8 + x] & 255;

                        barr[w * (tile_y + py) + tile_x + px] = palette[offset + bdx];
                    }
                }
            }
        }

        bitmap.setPixels(barr, 0, w, 0, 0, w, h);

        return bitmap;
    }

    /**
     * 重新编排图块的像素，
     * 根据图块被储存的特性，需要把他重新编排为实际的图像格式
     *
     * @param w        图块宽度（像素
     * @param h        图块高度（像素
     * @param bdata    图块数据
     * @param color256 8bpp为true, 4bpp为false
     * @return 编排后的数据
     */
    private static byte[] formatImgBytes(int w, int h, byte[] bdata, boolean color256) {
        int len = w * h;
        ByteSparseArray bd = new ByteSparseArray();

        int cnt = 0;
        for (int y = 0; y < h / 8; y++) {
            for (int x = 0; x < w / 8; x++) {
                for (int i = 0; i < 8; i++) {
                    // Row i of tile (x, y) is written to image row h - 1 - (8y + i) at column 8x,
                    // which turns the image upside down.
                    int bdx = len - (i + 1) * w + x * 8 - w * 8 * y;
                    for (int j = 0; j < 8; j++) {
                        if (color256) {
                            bd.put(bdx + j, cnt < bdata.length ? bdata[cnt] : 0);
                        } else {
                            // In 4bpp each byte holds two pixels, low nibble first; in both
                            // depths, positions past the end of bdata become 0.
                            int idx = cnt / 2;
                            int a = (idx < bdata.length ? (bdata[idx] & 0xff) : 0);
                            byte val = (byte) (((cnt % 2) == 0) ? (a & 0xf) : (a >> 4));
                            bd.put(bdx + j, val);
                        }
                        cnt++;
                    }
                }
            }
        }
        return bd.array();
    }
}
