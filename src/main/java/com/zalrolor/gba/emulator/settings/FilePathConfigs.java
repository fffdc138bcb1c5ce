/*
 * Central map of the app's storage paths. Base paths come from shared external storage and from
 * the application context (internal files, app-specific external files, cache). They are computed
 * once when the class initializes, so AppContext must be ready before this class is first used.
 * Work subfolders are resolved through createWorkChildDirectory, which uses the shared-storage
 * work directory when both storage permissions are held and the app-specific one otherwise,
 * creating folders on demand.
 */
package com.zalrolor.gba.emulator.settings;

import android.os.Environment;

import com.caltedex.tools.top.component.utils.AppContext;
import com.zalrolor.gba.emulator.utils.AppPermissionUtils;
import com.zalrolor.gba.emulator.utils.SpUtils;

import java.io.File;

public class FilePathConfigs {

    public static final String ROOT_EXTERNAL_PATH = Environment.getExternalStorageDirectory().toString();

    /**
     * Static fields initialize in textual order, so DATA_PATH, EXTERNAL_DATA_PATH and CACHE_PATH
     * must stay above the derived paths that concatenate them.
     */
    public static final String DATA_PATH = getDataPath();

    public static final String EXTERNAL_DATA_PATH = getExternalDataPath();

    public static final String CACHE_PATH = getCachePath();

    public static final String EMPTY_PATH = "------";

    public static final String VIRTUAL_FILTER_RESULT_PATH = "path_filter_result___";

    /**
     * The two work roots share the folder name: one sits in shared storage, the other under the
     * app-specific external files directory, used when storage permission is missing.
     */
    public static final String WORK_DIR_PATH = ROOT_EXTERNAL_PATH + "/yoGBA";

    public static final String WORK_DIR_PATH_INTERNAL = EXTERNAL_DATA_PATH + "/yoGBA";

    public static final String ROM_FILE_TEMP_PATH = CACHE_PATH + "/romTemp";

    public static final String CORES_DIR_PATH = DATA_PATH + "/cores";

    public static final String ANDROID_DATA_PATH = ROOT_EXTERNAL_PATH + "/Android/data";

    public static final String ANDROID_OBB_PATH = ROOT_EXTERNAL_PATH + "/Android/obb";

    private static String getDataPath() {
        return AppContext.getApplicationContext().getFilesDir().getAbsolutePath();
    }

    private static String getExternalDataPath() {
        return AppContext.getApplicationContext().getExternalFilesDir(null).getAbsolutePath();
    }

    private static String getCachePath() {
        return AppContext.getApplicationContext().getCacheDir().getAbsolutePath();
    }

    public static File getSaveDirectory() {
        return createWorkChildDirectory("save");
    }

    /**
     * Unlike the other getters, this one always uses internal files storage, whatever the storage
     * permission.
     */
    public static File getMgbaDirectory() {
        File file = new File(DATA_PATH, "mgba");
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    public static File getCheatDirectory() {
        return createWorkChildDirectory("cheat");
    }

    public static File getScreenshotDirectory() {
        return createWorkChildDirectory("screenshot");
    }

    public static File getOamDirectory() {
        return createWorkChildDirectory("oam");
    }

    public static File getBgDirectory() {
        return createWorkChildDirectory("bg");
    }

    public static File getPaletteDirectory() {
        return createWorkChildDirectory("palette");
    }

    public static File getLayoutDirectory() {
        return createWorkChildDirectory("config/layout");
    }

    public static File getKeymapDirectory() {
        return createWorkChildDirectory("config/keymap");
    }

    /**
     * For example, "save" resolves to WORK_DIR_PATH + "/save" when permission is held, and to
     * WORK_DIR_PATH_INTERNAL + "/save" otherwise; the result can differ between calls if the
     * permission changes.
     */
    private static File createWorkChildDirectory(String childName) {
        if (AppPermissionUtils.hasStoragePermission(AppContext.getContext())) {
            return createWorkChildDirectory(WORK_DIR_PATH, childName);
        }
        //内部存储
        SpUtils.getInstance().setBoolean("is_moved_save_slot_file", false);
        return createWorkChildDirectory(WORK_DIR_PATH_INTERNAL, childName);
    }

    /**
     * The mkdirs result is ignored, so the returned File may not exist if creation fails; nested
     * names such as config/layout create every missing level.
     */
    private static File createWorkChildDirectory(String parentPath, String childName) {
        File file = new File(parentPath, childName);
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }
}
