/*
 * Checks SaveSlotUtils state slots on disk. saveGameState writes a screenshot and state bytes for
 * a game and slot id. loadLocalSaveSlot finds the slot file, loadGameStateBytes and loadMetaTime
 * read the state and save time back, and loadLocalSaveSlots lists the game's slots.
 */
package com.zalrolor.gba.emulator.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.swordfish.libretrodroid.ScreenshotInfo;
import com.zalrolor.gba.emulator.bean.SaveSlot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SaveSlotUtilsTest {
    @Test
    public void stateAndTimeChunksReadBackAndSlotFilesListById() throws Exception {
        // A 2x2 screenshot at two bytes per pixel.
        byte[] pixels = new byte[2 * 2 * 2];
        byte[] state = {1, 2, 3, 4, 5};
        long before = System.currentTimeMillis();
        assertTrue(SaveSlotUtils.saveGameState("chunks", 4, new ScreenshotInfo(pixels, 2, 2, 2), state));
        assertTrue(SaveSlotUtils.saveGameState("chunks", 10, new ScreenshotInfo(pixels, 2, 2, 2), state.clone()));
        // Empty state is refused and writes no slot, which is why slot 5 is missing from the list.
        assertFalse(SaveSlotUtils.saveGameState("chunks", 5, new ScreenshotInfo(pixels, 2, 2, 2), new byte[0]));

        File file = SaveSlotUtils.loadLocalSaveSlot("chunks", 4).file;
        assertEquals("chunks.ss4", file.getName());
        byte[] loaded = SaveSlotUtils.loadGameStateBytes(file);
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5}, loaded);
        // The array saved for slot 4 must still hold 1 to 5 after the save and load.
        assertArrayEquals(loaded, state); // the caller's state is left as it was
        assertTrue(SaveSlotUtils.loadMetaTime(file) >= before);

        List<Integer> ids = new ArrayList<>();
        for (SaveSlot slot : SaveSlotUtils.loadLocalSaveSlots("chunks")) ids.add(slot.id);
        // Numeric order: a name sort would put chunks.ss10 ahead of chunks.ss4.
        assertEquals(List.of(4, 10), ids);
    }
}
