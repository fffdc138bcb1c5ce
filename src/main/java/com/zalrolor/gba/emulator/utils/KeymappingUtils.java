/*
 * Loads, saves and deletes key-mapping layouts and names keyboard keys for display. Each layout is
 * a subdirectory of the keymap directory holding keymapping.json. In memory a layout maps a
 * physical key code to a game key code: GBA buttons use KeyEvent dpad and button codes, other pad
 * actions use the negated PadKeyType ordinal, and cheats use -100. On disk each entry is written
 * as "key_<game key name>": physical code via getGameKeyName and read back via getGameKeyCode, so
 * those two switches must stay inverses. The "default" layout is always listed first and is
 * written from DEF_KEYMAPPING when missing or unreadable.
 */
package com.zalrolor.gba.emulator.utils;

import android.content.Context;
import android.view.KeyEvent;

import com.caltedex.tools.top.component.compat.CollectionsCompat;
import com.caltedex.tools.top.component.compat.ComparatorCompat;
import com.caltedex.tools.top.component.utils.AppContext;
import com.caltedex.tools.top.component.utils.StringUtils;
import com.zalrolor.gba.emulator.R;
import com.zalrolor.gba.emulator.bean.KeyMappingConfig;
import com.zalrolor.gba.emulator.settings.FilePathConfigs;
import com.zalrolor.gba.emulator.widget.PadKeyType;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * 按键映射，布局管理
 */
public class KeymappingUtils {
    /**
     * Keys are physical key codes and values are game key codes: Z→A, X→B, Q→L, E→R, Enter→Start
     * and backslash→Select, while Insert and Space map to negated PadKeyType ordinals for
     * screenshot and speed.
     */
    public static final HashMap<Integer, Integer> DEF_KEYMAPPING = new HashMap<Integer, Integer>() {{
        put(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_UP);
        put(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN);
        put(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_LEFT);
        put(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT);
        put(KeyEvent.KEYCODE_BACKSLASH, KeyEvent.KEYCODE_BUTTON_SELECT);
        put(KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_BUTTON_START);
        put(KeyEvent.KEYCODE_Z, KeyEvent.KEYCODE_BUTTON_A);
        put(KeyEvent.KEYCODE_X, KeyEvent.KEYCODE_BUTTON_B);
        put(KeyEvent.KEYCODE_Q, KeyEvent.KEYCODE_BUTTON_L1);
        put(KeyEvent.KEYCODE_E, KeyEvent.KEYCODE_BUTTON_R1);
        put(KeyEvent.KEYCODE_INSERT, -PadKeyType.SCREENSHOT.ordinal());
        put(KeyEvent.KEYCODE_SPACE, -PadKeyType.SPEED.ordinal());
    }};

    public static KeyMappingConfig createDefaultConfig(String name, String dir) {
        // The static DEF_KEYMAPPING instance itself is passed to each default config.
        return new KeyMappingConfig(name, dir, DEF_KEYMAPPING);
    }

    public static KeyMappingConfig loadKeymappingConfig(Context context, String dir) {
        // dir is a directory name under the keymap directory. When that layout can't be read, a
        // built-in default named "default" is returned but not saved here.
        KeyMappingConfig config = loadKeymappingConfig(new File(FilePathConfigs.getKeymapDirectory(), dir));
        if (config == null) {
            config = createDefaultConfig(context.getString(R.string.layouts_default), "default");
        }
        return config;
    }

    public static List<KeyMappingConfig> loadKeymappingSettings(Context context) {
        File keymapDirectory = FilePathConfigs.getKeymapDirectory();
        List<KeyMappingConfig> configs = new ArrayList<>();
        List<File> files = CollectionsCompat.asList(keymapDirectory.listFiles());
        // Sorting by name puts the non-default layouts in case-sensitive alphabetical order.
        CollectionsCompat.sort(files, ComparatorCompat.comparing(File::getName));

        KeyMappingConfig defConfig = null;
        for (File file : files) {
            KeyMappingConfig config = loadKeymappingConfig(file);
            // Entries that are not directories, or whose JSON can't be read, are left out.
            if (config == null)
                continue;

            // The default layout is held back so it can be inserted at index 0 below.
            if (file.getName()
                    .equals("default")) {
                defConfig = config;
                continue;
            }

            configs.add(config);
        }

        if (defConfig == null) {
            defConfig = createDefaultConfig(context.getString(R.string.layouts_default), "default");

            // A missing or unreadable default is written to disk, so later loads find it.
            saveKeymappingConfig(defConfig);
        }
        configs.add(0, defConfig);
        return configs;
    }

    private static KeyMappingConfig loadKeymappingConfig(File file) {
        if (!file.exists() || !file.isDirectory()) {
            return null;
        }

        // Each layout directory holds its entries in this one file.
        File item = new File(file, "keymapping.json");

        KeyMappingConfig config = null;
        try {
            // A read failure, invalid JSON or a missing "name" throws and is caught below, so the
            // method returns null.
            JSONObject jo = new JSONObject(FileUtils.readTextFile(item));
            String name = jo.getString("name");
            // An empty name also yields null, so the layout is skipped.
            if (!name.isEmpty()) {
                // key映射
                HashMap<Integer, Integer> keymapping = new HashMap<>();

                Iterator<String> keys = jo.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // Only "key_" entries are mappings; "name" and any other fields are ignored.
                    if (!key.startsWith("key_"))
                        continue;

                    // substring(4) strips "key_", e.g. "key_a" → "a" → KEYCODE_BUTTON_A, and
                    // "key_speed" → -PadKeyType.SPEED.ordinal().
                    int gameKeyCode = getGameKeyCode(key.substring(4));
                    // Unknown game key names return 0 and are skipped.
                    if (gameKeyCode == 0)
                        continue;

                    // A non-numeric value throws and discards the whole layout.
                    int keyCode = jo.getInt(key);
                    // The JSON is keyed by game key but the map by physical key. If two entries
                    // share a physical code, the one iterated last wins.
                    keymapping.put(keyCode, gameKeyCode);
                }

                config = new KeyMappingConfig(name, file.getName(), keymapping);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return config;
    }

    /**
     * 保存按键映射配置文件
     */
    public static void saveKeymappingConfig(KeyMappingConfig config) {
        File dir = new File(FilePathConfigs.getKeymapDirectory(), config.directoryName);
        if (!dir.exists()) {
            // The result of mkdirs is not checked; a failed write is only printed by the catch
            // below.
            dir.mkdirs();
        }
        File file = new File(dir, "keymapping.json");

        try {
            JSONObject jo = new JSONObject();
            jo.put("name", config.name);

            Set<Map.Entry<Integer, Integer>> entrySet = config.keymapping.entrySet();
            for (Map.Entry<Integer, Integer> entry : entrySet) {
                int keyCode = entry.getKey();
                int gameKeyCode = entry.getValue();

                // JSON names are unique per game key, so when several physical keys map to one
                // game key, only the last one put is saved.
                jo.put("key_" + getGameKeyName(gameKeyCode), keyCode);
            }

            // Indented by 4 spaces. Any exception is only printed, so a failed save is silent to
            // the caller.
            FileUtils.writeTextFile(file, jo.toString(4));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 删除按键映射配置文件
     */
    public static void deleteKeyMappingConfig(KeyMappingConfig config) {
        if (config == null)
            return;

        File file = new File(FilePathConfigs.getKeymapDirectory(), config.directoryName);
        if (file.exists() && file.isDirectory()) {
            // Removes the whole layout directory, not just the JSON file.
            FileUtils.deleteDirectory(file);
        }
    }

    // 游戏按键名字
    private static String getGameKeyName(int gameKeyCode) {
        // Inverse of getGameKeyCode.
        switch (gameKeyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                return "up";
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return "down";
            case KeyEvent.KEYCODE_DPAD_LEFT:
                return "left";
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return "right";
            case KeyEvent.KEYCODE_BUTTON_A:
                return "a";
            case KeyEvent.KEYCODE_BUTTON_B:
                return "b";
            case KeyEvent.KEYCODE_BUTTON_L1:
                return "l";
            case KeyEvent.KEYCODE_BUTTON_R1:
                return "r";
            case KeyEvent.KEYCODE_BUTTON_START:
                return "start";
            case KeyEvent.KEYCODE_BUTTON_SELECT:
                return "select";
            // Cheats use -100 and are handled before the PadKeyType lookup.
            case -100:
                return "cheats";
            default:
                // Math.abs recovers the ordinal from the negated code, and the enum name is
                // lowercased, e.g. -PadKeyType.SCREENSHOT.ordinal() → "screenshot".
                return PadKeyType.ofOrdinal(Math.abs(gameKeyCode)).name().toLowerCase();
        }
    }

    private static int getGameKeyCode(String gameKeyName) {
        switch (gameKeyName) {
            case "up":
                return KeyEvent.KEYCODE_DPAD_UP;
            case "down":
                return KeyEvent.KEYCODE_DPAD_DOWN;
            case "left":
                return KeyEvent.KEYCODE_DPAD_LEFT;
            case "right":
                return KeyEvent.KEYCODE_DPAD_RIGHT;
            case "a":
                return KeyEvent.KEYCODE_BUTTON_A;
            case "b":
                return KeyEvent.KEYCODE_BUTTON_B;
            case "l":
                return KeyEvent.KEYCODE_BUTTON_L1;
            case "r":
                return KeyEvent.KEYCODE_BUTTON_R1;
            case "start":
                return KeyEvent.KEYCODE_BUTTON_START;
            case "select":
                return KeyEvent.KEYCODE_BUTTON_SELECT;
            case "cheats":
                return -100;
            default:
                try {
                    // The name is upper-cased to match the enum constant. valueOf throws
                    // IllegalArgumentException for unknown names, which is caught so the method
                    // falls through to 0.
                    PadKeyType type = PadKeyType.valueOf(gameKeyName.toUpperCase());
                    return -type.ordinal();
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }
        // 0 means the name is unknown, and loadKeymappingConfig skips such entries.
        return 0;
    }

    /**
     * Display label for a physical key code, used for keyboard keys.
     */
    public static String getPcKeyName(Integer keyCode) {
        // Both null and KEYCODE_UNKNOWN show the localized "none" text.
        if (keyCode == null)
            return AppContext.getContext().getString(R.string.key_none);

        switch (keyCode) {
            case KeyEvent.KEYCODE_UNKNOWN:
                return AppContext.getContext().getString(R.string.key_none);
            case KeyEvent.KEYCODE_CTRL_LEFT:
            case KeyEvent.KEYCODE_CTRL_RIGHT:
                return "Ctrl";
            case KeyEvent.KEYCODE_PAGE_UP:
                return "Page Up";
            case KeyEvent.KEYCODE_PAGE_DOWN:
                return "Page Down";
            case KeyEvent.KEYCODE_INSERT:
                return "Insert";
            case KeyEvent.KEYCODE_SPACE:
                return "Space";
            case KeyEvent.KEYCODE_PLUS:
                return "+";
            case KeyEvent.KEYCODE_ESCAPE:
                return "Esc";
            case KeyEvent.KEYCODE_POUND:
                return "#";
            case KeyEvent.KEYCODE_STAR:
                return "*";
            case KeyEvent.KEYCODE_0:
            case KeyEvent.KEYCODE_1:
            case KeyEvent.KEYCODE_2:
            case KeyEvent.KEYCODE_3:
            case KeyEvent.KEYCODE_4:
            case KeyEvent.KEYCODE_5:
            case KeyEvent.KEYCODE_6:
            case KeyEvent.KEYCODE_7:
            case KeyEvent.KEYCODE_8:
            case KeyEvent.KEYCODE_9:
                // KEYCODE_0 to KEYCODE_9 are consecutive, so the offset gives the digit, e.g.
                // KEYCODE_5 → "5".
                return String.valueOf((char) (keyCode - KeyEvent.KEYCODE_0 + '0'));
            case KeyEvent.KEYCODE_A:
            case KeyEvent.KEYCODE_B:
            case KeyEvent.KEYCODE_C:
            case KeyEvent.KEYCODE_D:
            case KeyEvent.KEYCODE_E:
            case KeyEvent.KEYCODE_F:
            case KeyEvent.KEYCODE_G:
            case KeyEvent.KEYCODE_H:
            case KeyEvent.KEYCODE_I:
            case KeyEvent.KEYCODE_J:
            case KeyEvent.KEYCODE_K:
            case KeyEvent.KEYCODE_L:
            case KeyEvent.KEYCODE_M:
            case KeyEvent.KEYCODE_N:
            case KeyEvent.KEYCODE_O:
            case KeyEvent.KEYCODE_P:
            case KeyEvent.KEYCODE_Q:
            case KeyEvent.KEYCODE_R:
            case KeyEvent.KEYCODE_S:
            case KeyEvent.KEYCODE_T:
            case KeyEvent.KEYCODE_U:
            case KeyEvent.KEYCODE_V:
            case KeyEvent.KEYCODE_W:
            case KeyEvent.KEYCODE_X:
            case KeyEvent.KEYCODE_Y:
            case KeyEvent.KEYCODE_Z:
                // KEYCODE_A to KEYCODE_Z are consecutive, e.g. KEYCODE_C → "C".
                return String.valueOf((char) (keyCode - KeyEvent.KEYCODE_A + 'A'));
            case KeyEvent.KEYCODE_SHIFT_LEFT:
            case KeyEvent.KEYCODE_SHIFT_RIGHT:
                return "Shift";
            case KeyEvent.KEYCODE_ALT_LEFT:
            case KeyEvent.KEYCODE_ALT_RIGHT:
                return "Alt";
            case KeyEvent.KEYCODE_TAB:
                return "Tab";
            case KeyEvent.KEYCODE_ENTER:
                return "Enter";
            case KeyEvent.KEYCODE_AT:
                return "@";
            case KeyEvent.KEYCODE_PERIOD:
                return ".";
            case KeyEvent.KEYCODE_GRAVE:
                return "`";
            case KeyEvent.KEYCODE_MINUS:
                return "-";
            case KeyEvent.KEYCODE_EQUALS:
                return "=";
            case KeyEvent.KEYCODE_LEFT_BRACKET:
                return "[";
            case KeyEvent.KEYCODE_RIGHT_BRACKET:
                return "]";
            case KeyEvent.KEYCODE_BACKSLASH:
                return "\\";
            case KeyEvent.KEYCODE_SEMICOLON:
                return ";";
            case KeyEvent.KEYCODE_APOSTROPHE:
                return "'";
            case KeyEvent.KEYCODE_SLASH:
                return "/";
            case KeyEvent.KEYCODE_COMMA:
                return ",";
            case KeyEvent.KEYCODE_DEL:
                return "Del";
            case KeyEvent.KEYCODE_DPAD_UP:
                return "Up";
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return "Down";
            case KeyEvent.KEYCODE_DPAD_LEFT:
                return "Left";
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return "Right";

            // 小键盘
            case KeyEvent.KEYCODE_NUMPAD_0:
            case KeyEvent.KEYCODE_NUMPAD_1:
            case KeyEvent.KEYCODE_NUMPAD_2:
            case KeyEvent.KEYCODE_NUMPAD_3:
            case KeyEvent.KEYCODE_NUMPAD_4:
            case KeyEvent.KEYCODE_NUMPAD_5:
            case KeyEvent.KEYCODE_NUMPAD_6:
            case KeyEvent.KEYCODE_NUMPAD_7:
            case KeyEvent.KEYCODE_NUMPAD_8:
            case KeyEvent.KEYCODE_NUMPAD_9:
                // Offset from KEYCODE_NUMPAD_0 gives the digit, e.g. KEYCODE_NUMPAD_3 -> '3'.
                return String.valueOf((char) (keyCode - KeyEvent.KEYCODE_NUMPAD_0 + '0'));
            case KeyEvent.KEYCODE_NUMPAD_DIVIDE:
                return "/";
            case KeyEvent.KEYCODE_NUMPAD_MULTIPLY:
                return "*";
            case KeyEvent.KEYCODE_NUMPAD_SUBTRACT:
                return "-";
            case KeyEvent.KEYCODE_NUMPAD_ADD:
                return "+";
            case KeyEvent.KEYCODE_NUMPAD_DOT:
                return ".";

            case KeyEvent.KEYCODE_NUMPAD_COMMA:
                return ",";

            case KeyEvent.KEYCODE_NUMPAD_ENTER:
                return "Enter";
            case KeyEvent.KEYCODE_NUMPAD_EQUALS:
                return "=";
            case KeyEvent.KEYCODE_NUMPAD_LEFT_PAREN:
                return "(";
            case KeyEvent.KEYCODE_NUMPAD_RIGHT_PAREN:
                return ")";

            case KeyEvent.KEYCODE_F1:
            case KeyEvent.KEYCODE_F2:
            case KeyEvent.KEYCODE_F3:
            case KeyEvent.KEYCODE_F4:
            case KeyEvent.KEYCODE_F5:
            case KeyEvent.KEYCODE_F6:
            case KeyEvent.KEYCODE_F7:
            case KeyEvent.KEYCODE_F8:
            case KeyEvent.KEYCODE_F9:
            case KeyEvent.KEYCODE_F10:
            case KeyEvent.KEYCODE_F11:
            case KeyEvent.KEYCODE_F12:
                // For example, KEYCODE_F1 -> F1 and KEYCODE_F12 -> F12.
                return "F" + (keyCode - KeyEvent.KEYCODE_F1 + 1); // F1-F12

            default:
                // keyCodeToString gives "KEYCODE_..." for known codes and the bare number for
                // unknown ones, which then fall through to "Unknown <code>".
                String keyCodeToString = KeyEvent.keyCodeToString(keyCode);
                final String prefix = "KEYCODE_";
                if (keyCodeToString.startsWith(prefix)) {
                    keyCodeToString = keyCodeToString.substring(prefix.length());
                    // The name without its prefix, e.g. "MEDIA_PLAY", is passed through
                    // StringUtils.toUpperCamelCase.
                    keyCodeToString = StringUtils.toUpperCamelCase(keyCodeToString);
                    return keyCodeToString;
                }
                return "Unknown " + keyCode;
        }
    }
}
