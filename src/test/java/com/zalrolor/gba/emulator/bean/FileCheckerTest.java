/*
 * Drives FileChecker.BIOS on files written to a fresh temporary directory and checks what ends up
 * as gba_bios.bin in the mGBA directory. A 16 KiB image with a fixed header is accepted: checkFile
 * returns null and the image is copied byte for byte. A file that is too short, or a zip with no
 * usable BIOS entry, makes checkFile return an error string and copy nothing.
 */
package com.zalrolor.gba.emulator.bean;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.zalrolor.gba.emulator.R;
import com.zalrolor.gba.emulator.settings.FilePathConfigs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class FileCheckerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * 16 KiB, the size of the accepted image. The 1 KiB file below is rejected for being shorter.
     */
    private final byte[] bios = new byte[16 * 1024];
    private File dir;
    private File imported;

    @Before
    public void setUp() throws IOException {
        for (int i = 0; i < 7; i++) bios[i * 4 + 3] = (byte) 0xEA; // seven branch instructions
        bios[100] = 0x42;
        dir = Files.createTempDirectory(context.getCacheDir().toPath(), "bios").toFile();
        // The import target is deleted before each test, so the copy check and the not-created
        // check both start from no file.
        imported = new File(FilePathConfigs.getMgbaDirectory(), "gba_bios.bin");
        imported.delete();
    }

    @Test
    public void plainBiosIsImported() throws IOException {
        File plain = new File(dir, "bios.bin");
        Files.write(plain.toPath(), bios);
        // A null result means the file was accepted.
        assertNull(FileChecker.BIOS.checkFile(new XFile(plain)));
        assertArrayEquals(bios, Files.readAllBytes(imported.toPath()));
    }

    @Test
    public void wrongFilesGiveTheirErrors() throws IOException {
        File shortBin = new File(dir, "short.bin");
        Files.write(shortBin.toPath(), new byte[1024]);
        assertEquals(context.getString(R.string.invalid_bios_file), FileChecker.BIOS.checkFile(new XFile(shortBin)));

        File noBios = new File(dir, "nobios.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(noBios))) {
            // The zip's only entry has the image's bytes, but its name makes the checker report
            // that the zip holds no BIOS.
            out.putNextEntry(new ZipEntry("bios.txt"));
            out.write(bios);
        }
        assertEquals(context.getString(R.string.no_bios_in_zip), FileChecker.BIOS.checkFile(new XFile(noBios)));
        assertFalse(imported.exists());
    }
}
