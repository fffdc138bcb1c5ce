package com.zalrolor.gba.emulator.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.TextView;

import com.zalrolor.gba.emulator.R;
import com.zalrolor.gba.emulator.bean.XFile;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The rules RomUtils.processFile applies to a picked file. */
@RunWith(RobolectricTestRunner.class)
public class RomUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File dir;

    @Before
    public void folder() {
        dir = tmp.getRoot();
    }

    private File file(String name, byte[] data) throws Exception {
        return Files.write(new File(dir, name).toPath(), data).toFile();
    }

    private static String toast(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static String shownToast() {
        View view = ShadowToast.getLatestToast().getView();
        return ((TextView) view.findViewById(com.caltedex.tools.top.component.R.id.tv_toast)).getText().toString();
    }

    @Test
    public void saveOpensTheGbaBesideItOnly() throws Exception {
        File gba = file("a.gba", new byte[]{1});
        assertEquals(gba.getAbsolutePath(), RomUtils.processFile(new XFile(file("a.sav", new byte[]{2}))).getGameFilePath());
        assertNull(RomUtils.processFile(new XFile(file("lone.sav", new byte[]{2}))));
        assertNull(RomUtils.processFile(new XFile(file("a.bin", new byte[]{1}))));
    }

    @Test
    public void archiveWithoutRomStartsNothing() throws Exception {
        File zip = new File(dir, "text.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("a.gba/readme.txt"));
            out.write(1);
        }
        assertNull(RomUtils.processFile(new XFile(zip)));
        assertEquals(toast(R.string.no_rom_in_zip), shownToast());
    }

    private static byte[] rom(String code, String at108) {
        byte[] rom = new byte[0x200];
        System.arraycopy(code.getBytes(StandardCharsets.US_ASCII), 0, rom, 0xAC, 4);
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
        assertEquals(3, RomUtils.saveTypeCorrection(rom("XYOE", "pokemon"), -1));
        assertEquals(-1, RomUtils.saveTypeCorrection(rom("XYOE", ""), -1)); // unknown: the core detects
        assertEquals(5, RomUtils.saveTypeCorrection(rom("BPEE", ""), 5)); // the setting wins
    }
}
