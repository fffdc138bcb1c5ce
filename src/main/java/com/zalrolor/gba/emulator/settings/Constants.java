/*
 * Holds app-wide constants: build channel ids, file-browser history kinds, provider and package
 * ids, two text input filters, and a monospace typeface. The typeface is built in a static
 * initializer, so the first call to isRomChannel or the first use of a filter or the typeface
 * reads a raw resource and writes a temp file.
 */
package com.zalrolor.gba.emulator.settings;

import android.graphics.Typeface;
import android.text.InputFilter;

import com.caltedex.tools.top.component.utils.AppContext;
import com.caltedex.tools.top.component.utils.StringUtils;
import com.zalrolor.gba.emulator.BuildConfig;
import com.zalrolor.gba.emulator.R;
import com.zalrolor.gba.emulator.utils.FileUtils;

import java.io.File;
import java.io.InputStream;

public class Constants {

    public static final String PARAM_FRAGMENT_POSITION = "__fragment_position";

    /**
     * Compares the build's channel id with CHANNEL_ROM (251); any other value, including
     * CHANNEL_NORMAL (250), gives false.
     */
    public static boolean isRomChannel() {
        return BuildConfig.CHANNEL_ID == CHANNEL_ROM;
    }

    public static final int CHANNEL_NORMAL = 250;
    public static final int CHANNEL_ROM = 251;

    public static final int FILE_BROWSER_HISTORY_ROM = 0;
    public static final int FILE_BROWSER_HISTORY_BIOS = 1;
    public static final int FILE_BROWSER_HISTORY_IMAGE = 2;

    public static final String FILE_PROVIDER = "com.zalrolor.gba.emulator.rom.FileProvider";

    public static final String PACKAGE_NAME = "com.zalrolor.gba.emulator.rom";
    public static final String SHADER_APPLICATION_ID = "com.fastemulator.shaderpack";

    public static final Typeface TYPEFACE_DROID_SANS_MONO = loadDroidSansMono();

    /**
     * Returns "" to drop the insertion only when the inserted text is exactly one newline;
     * returning null keeps the input as typed, so longer text that contains newlines is left
     * unchanged.
     */
    public static final InputFilter DISABLE_ENTER_INPUT_FILTER = (source, start, end, dest, dstart, dend) -> {
        if (source.equals("\n")) {
            return "";
        }
        return null;
    };

    /**
     * Rejects the whole inserted range if any one character fails the hex check; for example,
     * pasting "1G" inserts nothing, while "1F" is kept because null means accept as is.
     */
    public static final InputFilter HEX_INPUT_FILTER = (source, start, end, dest, dstart, dend) -> {
        for (int i = start; i < end; i++) {
            if (!StringUtils.isHexChar(source.charAt(i))) {
                return "";
            }
        }
        return null;
    };

    /**
     * Typeface.createFromFile reads from a file, so the raw resource is first copied to a temp
     * file, then loaded, and the temp file is deleted afterwards.
     */
    private static Typeface loadDroidSansMono() {
        InputStream inputStream = AppContext.getContext()
                .getResources()
                .openRawResource(R.raw.droid_sans_mono);
        File tmpFile = FileUtils.createTempFile();
        FileUtils.saveFile(tmpFile, inputStream);
        Typeface typeface = Typeface.createFromFile(tmpFile);
        tmpFile.delete();
        return typeface;
    }
}
