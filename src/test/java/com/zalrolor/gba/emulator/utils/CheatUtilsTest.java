/*
 * Checks how CheatUtils turns edited cheat text into a cheat type and a list of codes, and how it
 * saves and loads cheat files. splitCheats takes the text and the chosen MyCheatType. It gives
 * null when any non-blank line fails that type's form or when there are no codes at all; otherwise
 * it returns a Pair of the resolved type and the normalised codes. The second test saves two
 * CheatCode entries, one disabled and one enabled, and reads them back with loadCheats. It then
 * has loadEnabledCheats find the same file from the game's file name alone.
 */
package com.zalrolor.gba.emulator.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Pair;

import com.zalrolor.gba.emulator.bean.CheatCode;
import com.zalrolor.gba.emulator.bean.MyCheatType;
import com.zalrolor.gba.emulator.settings.FilePathConfigs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CheatUtilsTest {
    @Test
    public void editedCodesAreCheckedAgainstTheTypeAndResolved() {
        // One bad line rejects the whole text, even though the first line is a valid code.
        assertNull(CheatUtils.splitCheats("82000000 0063\nnot a code", MyCheatType.AutoDetect));
        // The Code Breaker form is refused when GameShark is the chosen type.
        assertNull(CheatUtils.splitCheats("82000000 0063", MyCheatType.GameShark1or2));
        // Text made only of blank lines gives null, not an empty list.
        assertNull(CheatUtils.splitCheats("\n ", MyCheatType.AutoDetect));
        // Leading spaces and doubled inner spaces are collapsed, and the empty line between the
        // codes is dropped.
        Pair<MyCheatType, List<String>> cb = CheatUtils.splitCheats(" 82000000  0063\n\n83000002 00FF", MyCheatType.AutoDetect);
        assertEquals(MyCheatType.CodeBreaker, cb.first);
        assertEquals(Arrays.asList("82000000 0063", "83000002 00FF"), cb.second);
        // Raw codes are edited with a space and stored with a colon.
        assertEquals(Arrays.asList("02000000:01"), CheatUtils.splitCheats("02000000 01", MyCheatType.RawCode).second);
        // Each chosen type takes only its own form.
        assertEquals(MyCheatType.GameShark3, CheatUtils.splitCheats("1234ABCD 5678EF01", MyCheatType.GameShark3).first);
        // The GameShark 3 form is refused when Code Breaker is chosen.
        assertNull(CheatUtils.splitCheats("1234ABCD 5678EF01", MyCheatType.CodeBreaker));
        assertNull(CheatUtils.splitCheats("02000000 123", MyCheatType.RawCode));
        // Auto-detect leaves GameShark codes to the core and resolves raw codes.
        assertEquals(MyCheatType.AutoDetect, CheatUtils.splitCheats("1234ABCD 5678EF01", MyCheatType.AutoDetect).first);
        // Under auto-detect, the colon form is recognised as raw and kept with its colon.
        Pair<MyCheatType, List<String>> raw = CheatUtils.splitCheats("02000000:01", MyCheatType.AutoDetect);
        assertEquals(MyCheatType.RawCode, raw.first);
        assertEquals(Arrays.asList("02000000:01"), raw.second);
    }

    @Test
    public void savedCheatsLoadBackWithTheirEnabledFlags() {
        // Named as CheatsActivity names it, read by the emulator through loadEnabledCheats.
        File chtFile = new File(FilePathConfigs.getCheatDirectory(), "game.gba.cht");
        // One disabled and one enabled cheat let the filtering in loadEnabledCheats be told apart
        // from loadCheats.
        CheatUtils.saveCheats(chtFile, Arrays.asList(
                new CheatCode(MyCheatType.GameShark3, "Max HP", false, new String[]{"1234ABCD 5678EF01", "0F0F0F0F 00000000"}),
                new CheatCode(MyCheatType.RawCode, "", true, new String[]{"02000000:01"})));
        // Order, name, enabled flag and every code must survive the round trip.
        List<CheatCode> loaded = CheatUtils.loadCheats(chtFile);
        assertEquals(2, loaded.size());
        assertEquals(MyCheatType.GameShark3, loaded.get(0).type);
        assertEquals("Max HP", loaded.get(0).name);
        assertFalse(loaded.get(0).enabled);
        assertArrayEquals(new String[]{"1234ABCD 5678EF01", "0F0F0F0F 00000000"}, loaded.get(0).codes);
        // Given only the game file name, loadEnabledCheats must find the file saved above and keep
        // just the enabled raw code.
        List<CheatCode> enabled = CheatUtils.loadEnabledCheats("game.gba");
        assertEquals(1, enabled.size());
        assertArrayEquals(new String[]{"02000000:01"}, enabled.get(0).codes);

        // Saving an empty list must leave a file that loads as empty, not the earlier entries.
        CheatUtils.saveCheats(chtFile, new ArrayList<>());
        assertTrue(CheatUtils.loadCheats(chtFile).isEmpty());
    }
}
