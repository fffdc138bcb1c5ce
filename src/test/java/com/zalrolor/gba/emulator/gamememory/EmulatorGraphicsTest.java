/*
 * Decodes GBA backgrounds and sprites from EmulatorMemory with EmulatorBg and EmulatorOam, after
 * each test writes I/O registers, VRAM and palette bytes directly. A fresh CoreMemory is made
 * current before every test and cleared afterwards, so memory writes have a core behind them and
 * no test sees another's bytes. The colour constants are what palette entries with a 5-bit
 * component of 31 turn into.
 */
package com.zalrolor.gba.emulator.gamememory;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import com.swordfish.libretrodroid.CoreMemory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** How backgrounds and sprites are decoded from GBA video memory. */
@RunWith(RobolectricTestRunner.class)
public class EmulatorGraphicsTest {
    private static final int RED = 0xfff80000, GREEN = 0xff00f800, BLUE = 0xff0000f8;
    private final EmulatorMemory memory = EmulatorMemory.getInstance();

    @Before
    public void coreWithColours() {
        // Each test gets a new current core, so bytes written by earlier tests are gone.
        CoreMemory.setCurrent(new CoreMemory(new byte[0x400], new byte[0]));
        // Two bytes per entry: 0x05000042 = base + 33 × 2. 0x001F is red and 0x03E0 is green.
        memory.write(0x05000042, new int[]{0x1f, 0x00, 0xe0, 0x03}); // BG colours 33 red, 34 green
        // 0x190 = 200 × 2, and 0x7C00 has only the blue bits set.
        memory.write(0x05000190, new int[]{0x00, 0x7c}); // BG colour 200 blue
        // The OBJ palette starts at 0x05000200, and 0x62 = 49 × 2.
        memory.write(0x05000262, new int[]{0x1f, 0x00, 0xe0, 0x03}); // OBJ colours 49 red, 50 green
    }

    @After
    public void noCore() {
        CoreMemory.setCurrent(null);
    }

    @Test
    public void textSizesPlaceTheSecondScreenBlockRightForSize1AndBelowForSize2() {
        memory.write(0x04000000, new int[]{0x00, 0x00});
        memory.write(0x04000008, new int[]{0x00, 0x48}); // BG0 size 1, map at 0x06004000
        memory.write(0x0400000a, new int[]{0x00, 0x88}); // BG1 size 2, map at 0x06004000
        EmulatorBg.BgInfo wide = EmulatorBg.getBgInfo(0), tall = EmulatorBg.getBgInfo(1);
        assertEquals(512, wide.getWidth());
        assertEquals(256, wide.getHeight());
        // Size 1 puts the second 0x800-byte screen block to the right, so column 32 row 0 maps to
        // 0x06004000 + 0x800.
        assertEquals(0x06004800, wide.getTile(32, 0).mapAddr);
        assertEquals(256, tall.getWidth());
        assertEquals(512, tall.getHeight());
        // Size 2 stacks the second block below, so the same address is reached at column 0 row 32.
        assertEquals(0x06004800, tall.getTile(0, 32).mapAddr);
    }

    @Test
    public void textTilesAre4bppInTheirBankAndAffineTilesAlways8bpp() {
        memory.write(0x06000020, new int[]{0x21}); // 4bpp tile 1: colours 1, 2 (low nibble first)
        // Entry 0x2401: tile 1, bit 10 for the sideways flip, bank 2. Unflipped, colour 33 (red)
        // would be at x 0 and colour 34 (green) at x 1. Flipped, they move to x 7 and x 6.
        memory.write(0x06004000, new int[]{0x01, 0x24}); // map (0,0): tile 1, flipped sideways, bank 2
        memory.write(0x04000000, new int[]{0x00, 0x00});
        memory.write(0x04000008, new int[]{0x00, 0x08});
        Bitmap text = EmulatorBg.getBgInfo(0).makeImage();
        assertEquals(RED, text.getPixel(7, 0));
        assertEquals(GREEN, text.getPixel(6, 0));

        memory.write(0x04000000, new int[]{0x01, 0x00}); // mode 1: BG2 is affine
        // BG2 in mode 1 is affine, so its tiles are read as 8bpp even with the colour bit clear.
        memory.write(0x0400000c, new int[]{0x00, 0x08}); // BGCNT bit 7 clear
        // 8bpp tiles are 64 bytes, so tile 1 starts at 0x40, and its first pixel is colour 200,
        // blue.
        memory.write(0x06000040, new int[]{200}); // 8bpp tile 1
        EmulatorBg.BgInfo affine = EmulatorBg.getBgInfo(2);
        assertEquals(BLUE, affine.makeImage().getPixel(0, 0));
    }

    @Test
    public void bitmapModesReadDirectColoursOrAll256Colours() {
        memory.write(0x04000000, new int[]{0x03, 0x00}); // mode 3
        // Mode 3 stores one 16-bit colour per pixel, so pixel (1,0) is at offset 2, and 0x03E0 is
        // green.
        memory.write(0x06000002, new int[]{0xe0, 0x03});
        assertEquals(GREEN, EmulatorBg.getBgInfo(2).makeImage().getPixel(1, 0));

        // 0x14 is mode 4 with bit 4 set, which picks the second page at 0x0600A000. Its pixel
        // (1,0) is the byte at +1.
        memory.write(0x04000000, new int[]{0x14, 0x00}); // mode 4, page 1
        memory.write(0x0600a001, new int[]{200});
        Bitmap page = EmulatorBg.getBgInfo(2).makeImage();
        // The page is 240 pixels wide.
        assertEquals(240, page.getWidth());
        assertEquals(BLUE, page.getPixel(1, 0));
    }

    @Test
    public void spriteTilesIn1DFollowEachOther() {
        memory.write(0x04000000, new int[]{0x40, 0x00}); // DISPCNT bit 6: 1D sprite tiles
        // Attribute 2 = 0x3004 gives tile 4 and bank 3. A 4bpp tile is 32 bytes, so tile 4 starts
        // at 0x06010000 + 0x80. Byte 0x21 holds colour 1 in its low nibble and colour 2 in its
        // high one, giving OBJ colours 49 (red) and 50 (green).
        memory.write(0x07000000, new int[]{0x00, 0x00, 0x00, 0x40, 0x04, 0x30}); // 4bpp, 16x16, tile 4, bank 3
        memory.write(0x06010080, new int[]{0x21});
        // A 16x16 sprite is two tiles wide, so in 1D mapping its second tile row starts at tile 4
        // + 2 = 6, at 6 × 32 = 0xC0.
        memory.write(0x060100c0, new int[]{0x02}); // tile 6, the first of the second row
        Bitmap sprite = EmulatorOam.getOam(0).preview.getBitmap();
        assertEquals(RED, sprite.getPixel(0, 0));
        assertEquals(GREEN, sprite.getPixel(1, 0));
        assertEquals(GREEN, sprite.getPixel(0, 8));
    }
}
