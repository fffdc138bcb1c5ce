/*
 * Checks PatchUtils.applyPatch on IPS and UPS patches found beside the game file. romBeside writes
 * the patch as game.<suffix> in a temporary folder and returns the path of a game.gba there, which
 * is never created. applyPatch gets that path, the 8-byte rom and a flag for checking checksums.
 * It returns the patched bytes, or the rom unchanged when a checked UPS patch fails its checksum.
 */
package com.zalrolor.gba.emulator.utils;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.zip.CRC32;

public class PatchUtilsTest {
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();
    private final byte[] rom = {0, 1, 2, 3, 4, 5, 6, 7};

    private String romBeside(String suffix, byte[] patch) throws Exception {
        Files.write(new File(folder.getRoot(), "game." + suffix).toPath(), patch);
        return new File(folder.getRoot(), "game.gba").getPath();
    }

    @Test
    public void ipsRunRecordAndTruncation() throws Exception {
        // RLE record: offset 2, count 3, byte 0x77; after EOF the output size 6
        String path = romBeside("ips", new byte[]{'P', 'A', 'T', 'C', 'H', 0, 0, 2, 0, 0, 0, 3, 0x77, 'E', 'O', 'F', 0, 0, 6});
        assertArrayEquals(new byte[]{0, 1, 0x77, 0x77, 0x77, 5}, PatchUtils.applyPatch(path, rom, true));
    }

    @Test
    public void upsAppliesOnlyWithMatchingChecksumsWhenChecked() throws Exception {
        byte[] out = rom.clone();
        out[3] ^= 0x0F;
        ByteArrayOutputStream ups = new ByteArrayOutputStream();
        // After UPS1 come variable-length numbers in which a set high bit ends the number, so 0x88
        // is 8 for each size and 0x83 skips to offset 3. Next come the XOR byte 0x0F and a 0 that
        // ends the hunk.
        ups.write(new byte[]{'U', 'P', 'S', '1', (byte) 0x88, (byte) 0x88, (byte) 0x83, 0x0F, 0});
        writeCrc(ups, rom);
        writeCrc(ups, out);
        // The patch checksum covers every byte before it, including the two CRCs just written.
        writeCrc(ups, ups.toByteArray());
        byte[] patch = ups.toByteArray();
        assertArrayEquals(out, PatchUtils.applyPatch(romBeside("ups", patch), rom, true));

        patch[patch.length - 1] ^= 1; // damaged patch checksum
        assertArrayEquals(rom, PatchUtils.applyPatch(romBeside("ups", patch), rom, true));
        // With checking off, the same damaged patch is still applied.
        assertArrayEquals(out, PatchUtils.applyPatch(romBeside("ups", patch), rom, false));
    }

    private static void writeCrc(ByteArrayOutputStream stream, byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data);
        long value = crc.getValue();
        // The CRC32 value is stored low byte first.
        for (int i = 0; i < 4; i++) stream.write((int) (value >> (8 * i)));
    }
}
