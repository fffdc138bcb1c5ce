/*
 * Checks two RomUtils rules: which picked file processFile turns into a game, and which save type
 * saveTypeCorrection picks. file() writes a one-byte file with the given name in a temporary
 * folder. rom() builds a blank 0x200-byte image with a four-letter code at 0xAC and optional text
 * at 0x108. saveTypeCorrection gets that image and the saved setting, where -1 means unset.
 */
package com.zalrolor.gba.emulator.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zalrolor.gba.emulator.bean.XFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The rules RomUtils.processFile applies to a picked file (archives: see MainActivityTest). */
@RunWith(RobolectricTestRunner.class)
public class RomUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private XFile file(String name) throws Exception {
        return new XFile(Files.write(new File(tmp.getRoot(), name).toPath(), new byte[]{1}).toFile());
    }

    @Test
    public void saveOpensTheGbaBesideItOnly() throws Exception {
        String gba = file("a.gba").getFile().getAbsolutePath();
        // a.sav resolves to the a.gba written just before it.
        assertEquals(gba, RomUtils.processFile(file("a.sav")).getGameFilePath());
        // A save with no game of the same base name beside it gives null.
        assertNull(RomUtils.processFile(file("lone.sav")));
        // A .bin file is not taken as a game.
        assertNull(RomUtils.processFile(file("a.bin")));
    }

    private static byte[] rom(String code, String at108) {
        byte[] rom = new byte[0x200];
        System.arraycopy(code.getBytes(StandardCharsets.US_ASCII), 0, rom, 0xAC, 4);
        // Only at108's own length is copied, so an empty string leaves that area zero.
        System.arraycopy(at108.getBytes(StandardCharsets.US_ASCII), 0, rom, 0x108, at108.length());
        return rom;
    }

    @Test
    public void saveTypeComesFromTheGameCodeUnlessSet() {
        assertEquals(3, RomUtils.saveTypeCorrection(rom("BPEE", ""), -1)); // flash 128K
        assertEquals(2, RomUtils.saveTypeCorrection(rom("AFXE", ""), -1)); // flash 64K
        assertEquals(4, RomUtils.saveTypeCorrection(rom("ALGE", ""), -1)); // EEPROM
        assertEquals(1, RomUtils.saveTypeCorrection(rom("A2YE", ""), -1)); // SRAM
        assertEquals(0, RomUtils.saveTypeCorrection(rom("AI2E", ""), -1)); // none
        // The same code alone gives -1 in the next case, so here the text at 0x108 decides the
        // type.
        assertEquals(3, RomUtils.saveTypeCorrection(rom("XYOE", "pokemon"), -1));
        assertEquals(-1, RomUtils.saveTypeCorrection(rom("XYOE", ""), -1)); // unknown: the core detects
        // A setting other than -1 is returned as it is, even where the code alone would give 3.
        assertEquals(5, RomUtils.saveTypeCorrection(rom("BPEE", ""), 5)); // the setting wins
    }
}
