/*
 * Holds the placement of one on-screen pad icon: its key type, a Gravity anchor, a size and an x/y
 * offset. Size comes from VirtualGamePadConfigs.ICON_DEF_SIZE unless given explicitly. toJson and
 * fromJson use the same six keys. The anchor is stored as text such as "CENTER|BOTTOM", written by
 * formatBaseLine and read back by parseBaseLine. fromJson returns null on bad input instead of
 * throwing.
 */
package com.zalrolor.gba.emulator.widget;

import android.util.SizeF;
import android.view.Gravity;

import com.zalrolor.gba.emulator.settings.VirtualGamePadConfigs;
import com.zalrolor.gba.emulator.utils.NumberUtils;

import org.json.JSONObject;

public class PadIconConfig {

    public final PadKeyType type;
    /**
     * Android Gravity bits naming the anchor; JSON stores it as text rather than as this int.
     */
    public final int baseLine;
    public final float width;
    public final float height;
    public final float x;
    public final float y;

    /**
     * Width and height come from ICON_DEF_SIZE, so the map must hold an entry for the type, or
     * getWidth throws a NullPointerException.
     */
    public PadIconConfig(PadKeyType type, int baseLine, float x, float y) {
        SizeF sizeF = VirtualGamePadConfigs.ICON_DEF_SIZE.get(type);
        this.type = type;
        this.baseLine = baseLine;
        this.width = sizeF.getWidth();
        this.height = sizeF.getHeight();
        this.x = x;
        this.y = y;
    }

    public PadIconConfig(PadKeyType type, int baseLine, float width, float height, float x, float y) {
        this.type = type;
        this.baseLine = baseLine;
        this.width = width;
        this.height = height;
        this.x = x;
        this.y = y;
    }


    /**
     * Default layout for a type: centered, at its default size, with zero offsets.
     */
    public static PadIconConfig valueOf(PadKeyType type) {
        SizeF sizeF = VirtualGamePadConfigs.ICON_DEF_SIZE.get(type);
        return new PadIconConfig(type,
                Gravity.CENTER,
                sizeF.getWidth(),
                sizeF.getHeight(),
                0,
                0);
    }

    /**
     * Any missing key, non-numeric value, type name that is not a PadKeyType constant, or null
     * json is caught, and the method returns null, so callers must check the result.
     */
    public static PadIconConfig fromJson(JSONObject json) {

        try {
            PadKeyType type = PadKeyType.valueOf(json.getString("type"));
            int baseLine = parseBaseLine(json.getString("baseLine"));
            float width = (float) json.getDouble("width");
            float height = (float) json.getDouble("height");
            float x = (float) json.getDouble("x");
            float y = (float) json.getDouble("y");

            return new PadIconConfig(type, baseLine, width, height, x, y);

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * If a put fails, the exception is caught and the partly filled object is still returned.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("type", type.name());
            json.put("baseLine", formatBaseLine(baseLine));
            json.put("width", NumberUtils.doubleRound4(width));
            json.put("height", NumberUtils.doubleRound4(height));
            json.put("x", NumberUtils.doubleRound4(x));
            json.put("y", NumberUtils.doubleRound4(y));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * The horizontal word is written first, then the vertical one. Example: 81
     * (CENTER_HORIZONTAL|BOTTOM) gives 81 & 7 = 1 → "CENTER|", then 81 & 0x70 = 80 → "BOTTOM".
     */
    public static String formatBaseLine(int baseLine) {
        StringBuilder sb = new StringBuilder();

        int h = baseLine & Gravity.HORIZONTAL_GRAVITY_MASK;
        // 1 and 5 are Gravity.CENTER_HORIZONTAL and RIGHT; LEFT, and a value with no horizontal
        // bits, both fall to "LEFT|".
        if (h == 1) {
            sb.append("CENTER|");
        } else if (h == 5) {
            sb.append("RIGHT|");
        } else {
            sb.append("LEFT|");
        }

        int v = baseLine & Gravity.VERTICAL_GRAVITY_MASK;
        // 16 and 80 are Gravity.CENTER_VERTICAL and BOTTOM; TOP, and a value with no vertical
        // bits, both become "TOP".
        if (v == 16) {
            sb.append("CENTER");
        } else if (v == 80) {
            sb.append("BOTTOM");
        } else {
            sb.append("TOP");
        }

        return sb.toString();
    }

    /**
     * Words are matched as case-insensitive substrings, so their order and separator do not
     * matter. START and END count as LEFT and RIGHT.
     */
    public static int parseBaseLine(String baseLine) {
        if (baseLine == null || baseLine.isEmpty()) return Gravity.TOP | Gravity.LEFT;

        int gravity = 0;
        baseLine = baseLine.toUpperCase();
        if (baseLine.contains("CENTER")) {
            // CENTER sets both axes, and any side word then ORs its bits on top. "CENTER|BOTTOM"
            // gives 17 | 80 = 81, which formatBaseLine writes back as "CENTER|BOTTOM".
            gravity = Gravity.CENTER;
        }
        if (baseLine.contains("LEFT")
                || baseLine.contains("START")) {
            gravity |= Gravity.LEFT;
        }
        if (baseLine.contains("RIGHT")
                || baseLine.contains("END")) {
            gravity |= Gravity.RIGHT;
        }
        if (baseLine.contains("TOP")) {
            gravity |= Gravity.TOP;
        }
        if (baseLine.contains("BOTTOM")) {
            gravity |= Gravity.BOTTOM;
        }
        // A non-empty string with none of the words returns 0, which formatBaseLine writes as
        // "LEFT|TOP".
        return gravity;
    }


}
