/*
 * Pretty-prints JSON text by inserting newlines and space indentation around brackets and commas,
 * without parsing it. format tracks whether it is inside a string, so brackets, commas and colons
 * in string values are left alone, and adds a space after each colon. formatx inserts into a copy
 * by offset, with no string tracking and no colon spacing. Both build their indentation with
 * generateBlank.
 */
package com.zalrolor.gba.emulator.utils;

import android.text.TextUtils;

/**
 * JSON格式化
 */
public class JSONFormatUtils {
    public static String format(String json) {
        if (TextUtils.isEmpty(json))
            return "";

        StringBuilder result = new StringBuilder();
        // Nesting depth. Unbalanced input can drive it negative, and generateBlank then returns an
        // empty string.
        int level = 0;
        boolean inQuotes = false;

        // Whitespace already in the input is copied, so formatted input gains extra spaces.
        // Example: {"a":[1,2]} becomes {, then "a": [ on a line indented 4, 1, and 2 on lines
        // indented 8, ] indented 4, and } at column 0.
        for (int i = 0, len = json.length(); i < len; i++) {
            char c = json.charAt(i); // 取当前字符
            // 如果是双引号，标记状态：是否已遍历完整的字符串
            if (c == '"') {
                // Escaped quotes never reach this branch, because the backslash branch consumes
                // them.
                inQuotes = !inQuotes;
                result.append(c);
            } else if (c == '\\' && inQuotes && i + 1 < len) {
                // An escaped character, such as \", is copied with its backslash and changes no
                // state.
                result.append(c).append(json.charAt(++i));
            } else if (c == ':') {
                result.append(c);
                if (!inQuotes) { // 给分隔符添加空格
                    result.append(' ');
                }
            } else if (c == '{' || c == '[') {
                result.append(c);
                if (!inQuotes) { // 遇到{或[就换行，添加级数标示
                    level++;
                    result.append('\n');
                    result.append(generateBlank(level * 4));
                }
            } else if (c == ',') {
                result.append(c); // 遇到逗号就换行，保持同级别
                if (!inQuotes) {
                    result.append('\n');
                    result.append(generateBlank(level * 4));
                }
            } else if (c == ']' || c == '}') {
                if (!inQuotes) {
                    level--; // 遇到括号就换行，注意级数要减一下
                    result.append('\n');
                    result.append(generateBlank(level * 4));
                }
                result.append(c);
            } else {
                result.append(c);
            }
        }

        return result.toString();
    }

    public static String formatx(String jsonStr) {
        if (TextUtils.isEmpty(jsonStr)) {
            return "";
        }

        // offset counts the characters inserted so far, so index + offset maps a position in
        // jsonStr to the same character in sb.
        StringBuilder sb = new StringBuilder(jsonStr);
        int level = 0;//定义JSON的缩进层级
        int offset = 0;//已添加换行及缩进的字符串长度

        for (int index = 0; index < jsonStr.length(); index++) {
            char ch = jsonStr.charAt(index);
            switch (ch) {
                case '{':
                case '[':
                    // level grows before the indentation is built, and the text goes after the
                    // bracket; offset grows by the newline plus level spaces. Example: "[1]" gets
                    // "\n    " at 1, so offset becomes 5.
                    sb.insert(index + offset + 1, "\n" + generateBlank(level += 4));
                    offset += level + 1;
                    break;
                case '}':
                case ']':
                    // The text goes before the closing bracket at the reduced level. Continuing
                    // "[1]", "\n" is inserted at 2 + 5 = 7, giving "[\n    1\n]".
                    sb.insert(index + offset, "\n" + generateBlank(level -= 4));
                    offset += level + 1;
                    break;
                case ',':
                    sb.insert(index + offset + 1, "\n" + generateBlank(level));
                    offset += level + 1;
                    break;
            }
        }

        return sb.toString();
    }

    /**
     * A count of zero or less yields an empty string.
     */
    private static String generateBlank(int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            sb.append(" ");
        }
        return sb.toString();
    }
}
