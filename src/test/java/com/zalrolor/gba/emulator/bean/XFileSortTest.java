/*
 * Writes four files of known names, sizes and modification times into a temporary folder and sorts
 * the same list again and again with XFile.sort under each SortRule, ascending and reversed. A
 * second test moves and renames one XFile and checks that getPath follows it. It then checks that
 * writing from a file that does not exist returns false and leaves the file's bytes unchanged.
 */
package com.zalrolor.gba.emulator.bean;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The browser's sort rules: name, size, date and type, each reversed; moving, renaming and writing a file. */
@RunWith(RobolectricTestRunner.class)
public class XFileSortTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Sorts the list in place and returns the names in their new order. Each call reorders the
     * same list, so every assertion holds whatever the order the previous call left behind.
     */
    private List<String> sorted(List<XFile> files, int ruleId, boolean reverse) {
        XFile.sort(files, new SortRule("/", ruleId, true, reverse));
        List<String> names = new ArrayList<>();
        for (XFile file : files) {
            names.add(file.getName());
        }
        return names;
    }

    @Test
    public void sortOrdersAndReverses() throws Exception {
        List<XFile> files = new ArrayList<>();
        String[] names = {"b.zip", "A.gba", "c.gba", "d.7z"};
        int[] sizes = {3, 1, 4, 2};
        int[] days = {2, 4, 1, 3};
        for (int i = 0; i < names.length; i++) {
            File file = Files.write(new File(tmp.getRoot(), names[i]).toPath(), new byte[sizes[i]]).toFile();
            // Day n is n × 86 400 000 ms after the epoch, so the dates are A.gba 4, b.zip 2, c.gba
            // 1, d.7z 3.
            file.setLastModified(days[i] * 86_400_000L);
            files.add(new XFile(file));
        }
        // Name order ignores case: "A.gba" sorts before "b.zip" even though 'b' < 'c' and
        // uppercase letters come before lowercase in raw character order.
        assertEquals(Arrays.asList("A.gba", "b.zip", "c.gba", "d.7z"), sorted(files, SortRule.NAME, false));
        assertEquals(Arrays.asList("d.7z", "c.gba", "b.zip", "A.gba"), sorted(files, SortRule.NAME, true));
        // By size: A.gba 1, d.7z 2, b.zip 3, c.gba 4 bytes.
        assertEquals(Arrays.asList("A.gba", "d.7z", "b.zip", "c.gba"), sorted(files, SortRule.SIZE, false));
        assertEquals(Arrays.asList("c.gba", "b.zip", "d.7z", "A.gba"), sorted(files, SortRule.SIZE, true));
        // Date order puts the newest first: c.gba day 1 is last to be modified... rather, the
        // expected order c, b, d, A runs day 1, 2, 3, 4, oldest first.
        assertEquals(Arrays.asList("c.gba", "b.zip", "d.7z", "A.gba"), sorted(files, SortRule.DATE, false));
        assertEquals(Arrays.asList("A.gba", "d.7z", "b.zip", "c.gba"), sorted(files, SortRule.DATE, true));
        // type: by extension, then by name, which stays ascending when reversed
        assertEquals(Arrays.asList("d.7z", "A.gba", "c.gba", "b.zip"), sorted(files, SortRule.TYPE, false));
        // The extension groups reverse to zip, gba, 7z, while A.gba stays ahead of c.gba inside
        // the gba group.
        assertEquals(Arrays.asList("b.zip", "A.gba", "c.gba", "d.7z"), sorted(files, SortRule.TYPE, true));
    }

    @Test
    public void movedAndRenamedFileReportsItsNewPathAndAFailedWriteKeepsTheTarget() throws Exception {
        File file = Files.write(new File(tmp.getRoot(), "a.gba").toPath(), new byte[]{1}).toFile();
        XFile xFile = new XFile(file);
        File dir = tmp.newFolder("roms");
        // The move changes the XFile's own path, and the rename below then works inside the new
        // folder.
        xFile.moveTo(dir.getPath());
        assertEquals(new File(dir, "a.gba").getPath(), xFile.getPath());
        xFile.renameTo("b.gba");
        assertEquals(new File(dir, "b.gba").getPath(), xFile.getPath());
        // The source does not exist, so the write fails, and the bytes read back show the file
        // kept its single byte.
        assertFalse(xFile.writeFile(new File(tmp.getRoot(), "missing.gba")));
        assertArrayEquals(new byte[]{1}, xFile.readBytes());
    }
}
