/*
 * Loads, saves and deletes virtual gamepad layouts, each kept as a directory under
 * FilePathConfigs.getLayoutDirectory() holding a layout.json. It also resolves button icons into
 * bitmaps and places them inside their parent view. A layout file holds a name, portrait and
 * landscape button lists, optional portrait and landscape viewport rectangles, and optional
 * per-key icon paths stored relative to the layout directory. loadLocalPadConfig parses that
 * format and saveLocalPadConfig writes it by hand through the build*Json helpers. The caller owns
 * the bitmap cache map: getIcon fills it and recycleBitmap empties it.
 */
package com.zalrolor.gba.emulator.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.view.Gravity;

import com.caltedex.tools.top.component.compat.CollectionsCompat;
import com.caltedex.tools.top.component.compat.ComparatorCompat;
import com.caltedex.tools.top.component.utils.DimensionUtils;
import com.caltedex.tools.top.component.utils.StringUtils;
import com.zalrolor.gba.emulator.R;
import com.zalrolor.gba.emulator.bean.LocalPadConfig;
import com.zalrolor.gba.emulator.bean.PadBitmap;
import com.zalrolor.gba.emulator.settings.FilePathConfigs;
import com.zalrolor.gba.emulator.settings.VirtualGamePadConfigs;
import com.zalrolor.gba.emulator.widget.PadIconConfig;
import com.zalrolor.gba.emulator.widget.PadKeyType;

import java.io.File;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PadUtils {

    /**
     * Sizes and positions in PadIconConfig are stored in dp; getIcon and the offset methods
     * convert them to pixels through this method.
     */
    public static float dp2px(Context context, float dp) {
        return DimensionUtils.dp2pxF(context, dp);
    }

    public static float px2dp(Context context, float px) {
        return DimensionUtils.px2dp(context, px);
    }

    /**
     * Returns the bitmap for a button, preferring the caller's cache, then the custom icon file
     * from iconPathMap, then the bundled asset named after the key type. The returned PadBitmap
     * carries the icon path only when a custom file was actually used.
     */
    public static PadBitmap getIcon(
            Context context, PadIconConfig config, HashMap<PadKeyType, Bitmap> bitmapBuffer, LinkedHashMap<PadKeyType, String> iconPathMap) {
        Bitmap buffer = bitmapBuffer.get(config.type);
        float width = PadUtils.dp2px(context, config.width);
        float height = PadUtils.dp2px(context, config.height);
        String iconPath = iconPathMap.get(config.type);
        // On a cache hit the path from iconPathMap is returned as it is, without checking that the
        // file still exists.
        if (buffer != null) { // 有缓存直接返回
            return new PadBitmap(iconPath, buffer, width, height);
        }

        File file = null;
        if (iconPath != null && !iconPath.isEmpty()) {
            file = new File(iconPath);
            if (!file.exists()) { // 文件不存在
                file = null;
            }
        }
        // With no usable custom file, the asset is looked up by the lower-cased enum name, so a
        // type named A loads pads/a.png. The path is cleared so callers can tell a default icon
        // from a custom one.
        if (file == null) { // 读取默认图标
            buffer = PadUtils.readAssetsImage(context, config.type.name().toLowerCase() + ".png");
            iconPath = null;
        } else {
            buffer = BitmapFactory.decodeFile(file.getAbsolutePath());
        }
        // A null result from a failed decode is stored as well, and because a cached null fails
        // the check above, the next call tries to load it again.
        bitmapBuffer.put(config.type, buffer); // 记录缓存

        return new PadBitmap(iconPath, buffer, width, height);
    }

    /**
     * Turns the stored x distance into a left edge in pixels, measured from the side that the
     * horizontal part of baseLine names. Any other horizontal gravity falls through and keeps x as
     * a distance from the left.
     */
    public static float getXOffset(Context context, PadIconConfig config, float width, float parentWidth) {
        float x = dp2px(context, config.x);
        int baseLineX = config.baseLine & Gravity.HORIZONTAL_GRAVITY_MASK;
        switch (baseLineX) { // 水平向左、居中、向右
            case Gravity.LEFT:
                break;
            case Gravity.CENTER_HORIZONTAL:
                // Example: parentWidth 1080, width 200, x 40px gives 540 - 100 + 40 = 480, so x
                // moves the button right of centre.
                x = parentWidth / 2 - width / 2 + x;
                break;
            case Gravity.RIGHT:
                // For right alignment x is the gap to the right edge: 1080 - 200 - 40 = 840.
                x = parentWidth - width - x;
                break;
        }
        return x;
    }

    /**
     * Mirrors getXOffset for the vertical axis, with y measured from the top, from the centre, or
     * as the gap to the bottom edge.
     */
    public static float getYOffset(Context context, PadIconConfig config, float height, float parentHeight) {
        float y = dp2px(context, config.y);
        int baseLineY = config.baseLine & Gravity.VERTICAL_GRAVITY_MASK;
        switch (baseLineY) { // 垂直向上、居中、向下
            case Gravity.TOP:
                break;
            case Gravity.CENTER_VERTICAL:
                y = parentHeight / 2 - height / 2 + y;
                break;
            case Gravity.BOTTOM:
                y = parentHeight - height - y;
                break;
        }
        return y;
    }

    /**
     * Returns null when the asset is missing or cannot be opened, after printing the stack trace;
     * the stream is closed by try-with-resources.
     */
    private static Bitmap readAssetsImage(Context context, String file) {
        Bitmap item = null;
        try (InputStream inputStream = context.getAssets().open("pads/" + file)) {
            item = BitmapFactory.decodeStream(inputStream);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return item;
    }

    /**
     * Recycles every live bitmap in the cache and then clears the map, so any PadBitmap still
     * holding one of these bitmaps must no longer be drawn.
     */
    public static void recycleBitmap(HashMap<PadKeyType, Bitmap> bitmapBuffer) {
        for (Bitmap bitmap : bitmapBuffer.values()) {
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
        bitmapBuffer.clear();
    }

    /**
     * The default layout has no viewports and no icon map, so every button falls back to the
     * bundled asset icons.
     */
    public static LocalPadConfig createDefaultLocalPadConfig(String name, String directoryName) {
        return new LocalPadConfig(name, directoryName, null, null,
                VirtualGamePadConfigs.PORTRAIT, VirtualGamePadConfigs.LANDSCAPE, null);
    }

    /**
     * Builds the list of layouts shown to the user. Directories that fail to parse are skipped
     * without an error, and the one named "default" is always placed first.
     */
    public static List<LocalPadConfig> loadLayoutsSettings(Context context) {
        File baseDirectory = FilePathConfigs.getLayoutDirectory();
        LocalPadConfig defaultLocalPadConfig = null;

        List<LocalPadConfig> localPadConfigList = new ArrayList<>();

        List<File> files = CollectionsCompat.asList(baseDirectory.listFiles());
        // Sorting by directory name gives a stable order for the layouts that follow the default.
        CollectionsCompat.sort(files, ComparatorCompat.comparing(File::getName));
        for (File directory : files) {
            LocalPadConfig localPadConfig = loadLocalPadConfig(directory);
            if (localPadConfig == null) {
                continue;
            }
            // The default layout is held back here so that it can be inserted at index 0 below,
            // whatever its name sorts as.
            if (directory.getName().equals("default")) {
                defaultLocalPadConfig = localPadConfig;
            } else {
                localPadConfigList.add(localPadConfig);
            }
        }
        // When no valid default directory exists, one is created and written to disk, so the next
        // load finds it.
        if (defaultLocalPadConfig == null) {
            defaultLocalPadConfig = PadUtils.createDefaultLocalPadConfig(context.getString(R.string.layouts_default), "default");
            PadUtils.saveLocalPadConfig(defaultLocalPadConfig);
        }
        localPadConfigList.add(0, defaultLocalPadConfig);

        return localPadConfigList;
    }

    /**
     * Unlike loadLayoutsSettings, the fallback here is returned without being saved, so a missing
     * directory stays missing.
     */
    public static LocalPadConfig loadLayoutConfig(Context context, String directoryName) {
        File baseDirectory = FilePathConfigs.getLayoutDirectory();
        LocalPadConfig localPadConfig = loadLocalPadConfig(new File(baseDirectory, directoryName)); // 加载布局配置文件
        if (localPadConfig == null) { // 如果没有则使用默认配置
            localPadConfig = PadUtils.createDefaultLocalPadConfig(context.getString(R.string.layouts_default), "default");
        }
        return localPadConfig;
    }

    /**
     * Returns null for a missing directory, an empty name, or any parse or read error, including a
     * missing name key (getString throws) or an unknown key type in icons (valueOf throws), so a
     * single bad entry rejects the whole layout.
     */
    private static LocalPadConfig loadLocalPadConfig(File directory) {
        if (directory.exists() && directory.isDirectory()) {
            File layoutFile = new File(directory, "layout.json");
            try {
                String jsonString = FileUtils.readTextFile(layoutFile);
                JSONObject jsonObject = new JSONObject(jsonString);
                String name = jsonObject.getString("name");
                if (name.isEmpty()) {
                    return null;
                }

                List<PadIconConfig> portraitConfigList = new ArrayList<>();
                List<PadIconConfig> landscapeConfigList = new ArrayList<>();

                JSONArray portraitJsonArray = jsonObject.optJSONArray("portraitConfigs");
                JSONArray landscapeJsonArray = jsonObject.optJSONArray("landscapeConfigs");
                // 竖屏数据
                if (portraitJsonArray != null) {
                    for (int i = 0; i < portraitJsonArray.length(); i++) {
                        JSONObject object = portraitJsonArray.getJSONObject(i);
                        // Entries that PadIconConfig.fromJson rejects with null are dropped and
                        // the rest are kept.
                        PadIconConfig iconConfig = PadIconConfig.fromJson(object);
                        if (iconConfig != null) {
                            portraitConfigList.add(iconConfig);
                        }
                    }
                }
                // 横屏数据
                if (landscapeJsonArray != null) {
                    for (int i = 0; i < landscapeJsonArray.length(); i++) {
                        JSONObject object = landscapeJsonArray.getJSONObject(i);
                        PadIconConfig iconConfig = PadIconConfig.fromJson(object);
                        if (iconConfig != null) {
                            landscapeConfigList.add(iconConfig);
                        }
                    }
                }
                // 竖屏窗口数据
                RectF portraitViewport = null;
                JSONArray portraitViewportJSON = jsonObject.optJSONArray("portraitViewport");
                // An array with fewer than four numbers leaves the viewport null. Missing or
                // non-numeric entries default to 0, 0, 1, 1, which is the full unit rectangle.
                if (portraitViewportJSON != null && portraitViewportJSON.length() >= 4) {
                    float left = (float) portraitViewportJSON.optDouble(0, 0.0);
                    float top = (float) portraitViewportJSON.optDouble(1, 0.0);
                    float right = (float) portraitViewportJSON.optDouble(2, 1.0);
                    float bottom = (float) portraitViewportJSON.optDouble(3, 1.0);
                    portraitViewport = new RectF(left, top, right, bottom);
                }
                // 横屏窗口数据
                RectF landscapeViewport = null;
                JSONArray landscapeViewportJSON = jsonObject.optJSONArray("landscapeViewport");
                if (landscapeViewportJSON != null && landscapeViewportJSON.length() >= 4) {
                    float left = (float) landscapeViewportJSON.optDouble(0, 0.0);
                    float top = (float) landscapeViewportJSON.optDouble(1, 0.0);
                    float right = (float) landscapeViewportJSON.optDouble(2, 1.0);
                    float bottom = (float) landscapeViewportJSON.optDouble(3, 1.0);
                    landscapeViewport = new RectF(left, top, right, bottom);
                }

                JSONArray iconsJsonArray = jsonObject.optJSONArray("icons");
                LinkedHashMap<PadKeyType, String> iconPathMap = new LinkedHashMap<>();
                if (iconsJsonArray != null) {
                    for (int i = 0; i < iconsJsonArray.length(); i++) {
                        JSONObject object = iconsJsonArray.getJSONObject(i);
                        String type = object.optString("type");
                        String icon = object.optString("icon");
                        // Icon paths are stored relative to the layout directory and are made
                        // absolute here; buildPadIconPathJson makes them relative again on save.
                        iconPathMap.put(PadKeyType.valueOf(type), new File(directory, icon).getAbsolutePath());
                    }
                }

                return new LocalPadConfig(
                        name, directory.getName(),
                        portraitViewport, landscapeViewport,
                        portraitConfigList, landscapeConfigList, iconPathMap);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Serialises the layout to layout.json in its own directory, replacing any earlier file. Read
     * and write errors are printed and swallowed, so the caller gets no sign that the save failed.
     */
    public static void saveLocalPadConfig(LocalPadConfig localPadConfig) {
        File directory = new File(FilePathConfigs.getLayoutDirectory(), localPadConfig.directoryName);
        // The directory must exist before buildPadIconPathJson creates or removes the .nomedia
        // marker in it.
        if (!directory.exists()) { // 创建目录
            directory.mkdirs();
        }
        File layoutFile = new File(directory, "layout.json");
        try {
            StringBuilder stringBuilder = new StringBuilder();

            // { 开始
            stringBuilder.append('{');
            // name
            stringBuilder.append("\n    \"name\": ");
            stringBuilder.append(JSONObject.quote(localPadConfig.name));
            // Every section ends with a comma, so the last one leaves a trailing comma that is
            // removed before the closing brace.
            stringBuilder.append(',');
            // 竖屏按钮配置
            buildPadIconConfigsJson(stringBuilder, "portraitConfigs", localPadConfig.portraitConfigList);
            // 横屏按钮配置
            buildPadIconConfigsJson(stringBuilder, "landscapeConfigs", localPadConfig.landscapeConfigList);
            // 竖屏窗口
            if (localPadConfig.portraitViewport != null) {
                buildViewportJson(stringBuilder, "portraitViewport", localPadConfig.portraitViewport);
            }
            // 横屏窗口
            if (localPadConfig.landscapeViewport != null) {
                buildViewportJson(stringBuilder, "landscapeViewport", localPadConfig.landscapeViewport);
            }
            // 图标路径
            buildPadIconPathJson(stringBuilder, localPadConfig.iconPathMap, directory);
            // 清理末尾的,
            if (stringBuilder.charAt(stringBuilder.length() - 1) == ',') {
                stringBuilder.deleteCharAt(stringBuilder.length() - 1);
            }
            // } 结束
            stringBuilder.append("\n}");

            // The exact key names written here must match those read back in loadLocalPadConfig.
            FileUtils.writeTextFile(layoutFile, stringBuilder.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes one key holding an array of button objects. Commas go only between objects, and an
     * empty list gives an empty array, but the closing bracket is always followed by a comma.
     */
    private static void buildPadIconConfigsJson(StringBuilder stringBuilder, String key, List<PadIconConfig> list) {
        stringBuilder.append("\n    \"");
        stringBuilder.append(key);
        stringBuilder.append("\": [");
        for (int i = 0; i < list.size(); i++) {
            PadIconConfig config = list.get(i);
            // Numbers are written at most to four decimal places through floatRound4.
            if (i > 0) {
                stringBuilder.append(',');
            }
            stringBuilder.append("\n        {");
            {
                stringBuilder.append("\n            \"type\": ");
                stringBuilder.append(JSONObject.quote(config.type.name()));
                stringBuilder.append(',');
                stringBuilder.append("\n            \"baseLine\": ");
                stringBuilder.append(JSONObject.quote(PadIconConfig.formatBaseLine(config.baseLine)));
                stringBuilder.append(',');
                stringBuilder.append("\n            \"width\": ");
                stringBuilder.append(floatRound4(config.width));
                stringBuilder.append(',');
                stringBuilder.append("\n            \"height\": ");
                stringBuilder.append(floatRound4(config.height));
                stringBuilder.append(',');
                stringBuilder.append("\n            \"x\": ");
                stringBuilder.append(floatRound4(config.x));
                stringBuilder.append(',');
                stringBuilder.append("\n            \"y\": ");
                stringBuilder.append(floatRound4(config.y));
            }
            stringBuilder.append("\n        }");
        }
        stringBuilder.append("\n    ],");
    }

    /**
     * Writes the icons array only when at least one non-empty relative path remains. It also keeps
     * the .nomedia marker in the layout directory in step: the marker is created when custom icons
     * are present and removed when there are none.
     */
    private static void buildPadIconPathJson(StringBuilder stringBuilder, Map<PadKeyType, String> map, File layout) {
        // Because a HashMap is used here, the icons are written in its iteration order rather than
        // the order of the incoming map.
        Map<PadKeyType, String> iconPathMap = new HashMap<>();
        String layoutPath = layout.getAbsolutePath();
        for (Map.Entry<PadKeyType, String> entry : map.entrySet()) {
            String iconPath = entry.getValue();
            if (iconPath == null || iconPath.isEmpty()) {
                continue;
            }
            iconPath = PadUtils.iconPathCorrection(iconPath, layoutPath); // 修正路径
            if (iconPath.isEmpty()) {
                continue;
            }
            iconPathMap.put(entry.getKey(), iconPath);
        }
        // With no icons the key is left out entirely, and loadLocalPadConfig then yields an empty
        // icon map.
        if (iconPathMap.isEmpty()) {
            FileUtils.removeNomediaFile(layout);
            return;
        }

        String key = "icons";
        stringBuilder.append("\n    \"");
        stringBuilder.append(key);
        stringBuilder.append("\": [");
        boolean isFirst = true;
        for (Map.Entry<PadKeyType, String> entry : iconPathMap.entrySet()) {
            if (!isFirst) {
                stringBuilder.append(',');
            }
            isFirst = false;
            stringBuilder.append("\n        {");
            stringBuilder.append("\n            \"type\": ");
            stringBuilder.append(JSONObject.quote(entry.getKey().name()));
            stringBuilder.append(',');
            stringBuilder.append("\n            \"icon\": ");
            stringBuilder.append(JSONObject.quote(entry.getValue()));
            stringBuilder.append("\n        }");
        }
        stringBuilder.append("\n    ],");
        FileUtils.createNomediaFile(layout);
    }

    /**
     * Passes the path through StringUtils.deleteHeadString with the layout directory path, then
     * drops one leading '/' or '\' character, so "/a.png" becomes "a.png". Null and empty paths
     * are returned unchanged.
     */
    public static String iconPathCorrection(String iconPath, String layout) {
        if (iconPath == null || iconPath.isEmpty()) {
            return iconPath;
        }

        iconPath = StringUtils.deleteHeadString(iconPath, layout);
        iconPath = iconPath.replaceFirst("^[/\\\\]", "");

        return iconPath;
    }

    /**
     * Writes the four rectangle edges as a JSON array in left, top, right, bottom order, the same
     * order loadLocalPadConfig reads them.
     */
    private static void buildViewportJson(StringBuilder stringBuilder, String key, RectF value) {
        stringBuilder.append("\n    \"");
        stringBuilder.append(key);
        stringBuilder.append("\": [");
        {
            stringBuilder.append("\n        ");
            stringBuilder.append(floatRound10(value.left));
            stringBuilder.append(", ");
            stringBuilder.append("\n        ");
            stringBuilder.append(floatRound10(value.top));
            stringBuilder.append(", ");
            stringBuilder.append("\n        ");
            stringBuilder.append(floatRound10(value.right));
            stringBuilder.append(", ");
            stringBuilder.append("\n        ");
            stringBuilder.append(floatRound10(value.bottom));
        }
        stringBuilder.append("\n    ],");
    }

    public static String floatRound4(float value) {
        // new BigDecimal(float) keeps the exact binary value, so 0.1f rounds to "0.1000". The
        // regex then strips the trailing zeros, and a dot left without digits, giving "0.1"; 3.0
        // gives "3".
        return new BigDecimal(value)
            .setScale(4, RoundingMode.HALF_UP)
                .toPlainString()
                // 移掉小数部分多余的0
                .replaceFirst("\\.*0+$", "");
    }

    /**
     * Same as floatRound4 but to ten places, so viewport fractions keep float noise. For example,
     * 0.1f becomes "0.1000000015".
     */
    private static String floatRound10(float value) {
        return new BigDecimal(value)
                .setScale(10, RoundingMode.HALF_UP)
                .toPlainString()
                // 移掉小数部分多余的0
                .replaceFirst("\\.*0+$", "");
    }

    /**
     * Removes the layout directory with all its files. A null config, or a directory that is not
     * there, is ignored.
     */
    public static void deleteLocalPadConfig(LocalPadConfig selectedLocalPadConfig) {
        if (selectedLocalPadConfig == null) {
            return;
        }
        File file = new File(FilePathConfigs.getLayoutDirectory(), selectedLocalPadConfig.directoryName);
        if (file.exists() && file.isDirectory()) {
            FileUtils.deleteDirectory(file);
        }
    }
}
