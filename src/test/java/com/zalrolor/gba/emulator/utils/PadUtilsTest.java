/*
 * Round-trips a pad layout through PadUtils. saveLocalPadConfig writes a LocalPadConfig under the
 * folder named by its directoryName, and loadLayoutConfig reads it back by that name. Each field
 * is then compared with what was saved, and icon lists are compared through their JSON text.
 * loadLayoutsSettings is expected to list the built-in "default" layout first.
 */
package com.zalrolor.gba.emulator.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.RectF;
import android.view.Gravity;

import com.zalrolor.gba.emulator.bean.LocalPadConfig;
import com.zalrolor.gba.emulator.settings.FilePathConfigs;
import com.zalrolor.gba.emulator.widget.PadIconConfig;
import com.zalrolor.gba.emulator.widget.PadKeyType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PadUtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Compares icon configs by count and by each item's toJson string rather than by object
     * equality, so every field that toJson writes must read back the same.
     */
    private static void assertSame(List<PadIconConfig> expected, List<PadIconConfig> actual) {
        assertEquals(expected.size(), actual.size());
        for (int i = 0; i < expected.size(); i++) {
            assertEquals(expected.get(i).toJson().toString(), actual.get(i).toJson().toString());
        }
    }

    @Test
    public void layoutJsonReadsBackAsSavedAndTheDefaultLayoutComesFirst() {
        // The icon lies inside the layout's own folder, and its absolute path must come back
        // unchanged in the map.
        File icon = new File(new File(FilePathConfigs.getLayoutDirectory(), "a-trip"), "dpad.png");
        LinkedHashMap<PadKeyType, String> icons = new LinkedHashMap<>();
        icons.put(PadKeyType.DIRECTION, icon.getAbsolutePath());
        // Fractional sizes and negative offsets check that float values are kept exactly.
        List<PadIconConfig> portrait = Arrays.asList(
                new PadIconConfig(PadKeyType.DIRECTION, Gravity.LEFT | Gravity.BOTTOM, 120.5f, 120.5f, 12.25f, 30f),
                new PadIconConfig(PadKeyType.MENU, Gravity.CENTER, 35f, 35f, -40f, -12.5f));
        List<PadIconConfig> landscape = Arrays.asList(
                new PadIconConfig(PadKeyType.SELECT_START, Gravity.RIGHT | Gravity.TOP, 90f, 20f, 0f, 5f));
        // Quotes in the name check that it is escaped when written and unescaped when read.
        PadUtils.saveLocalPadConfig(new LocalPadConfig("Trip \"1\"", "a-trip",
                new RectF(0f, 0.1f, 1f, 0.4f), new RectF(0.2f, 0f, 0.8f, 1f), portrait, landscape, icons));

        LocalPadConfig read = PadUtils.loadLayoutConfig(context, "a-trip");
        assertEquals("Trip \"1\"", read.name);
        assertEquals("a-trip", read.directoryName);
        assertSame(portrait, read.portraitConfigList);
        assertSame(landscape, read.landscapeConfigList);
        assertEquals(new RectF(0f, 0.1f, 1f, 0.4f), read.portraitViewport);
        assertEquals(new RectF(0.2f, 0f, 0.8f, 1f), read.landscapeViewport);
        // Map equality checks each key and path, whatever the order.
        assertEquals(icons, read.iconPathMap);

        List<LocalPadConfig> layouts = PadUtils.loadLayoutsSettings(context);
        // Only the first entry is checked; the built-in layout must come ahead of the saved one.
        assertEquals("default", layouts.get(0).directoryName);
    }
}
