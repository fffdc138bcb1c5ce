/*
 * Small string helpers for hex characters, code point splitting, middle truncation, snake case to
 * upper camel case, and prefix removal. Each depends only on its arguments and keeps no state.
 */
package com.caltedex.tools.top.component.utils;

import java.util.ArrayList;
import java.util.List;

public class StringUtils {

    public static boolean isHexChar(char c) {
        return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F');
    }

    /**
     * One entry per code point, so a surrogate pair stays one entry.
     */
    public static List<String> toUniCharList(String str) {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < str.length(); ) {
            // offsetByCodePoints steps over a whole surrogate pair, so an emoji gives one two-char
            // entry. An empty string gives an empty list.
            int end = str.offsetByCodePoints(i, 1);
            list.add(str.substring(i, end));
            i = end;
        }
        return list;
    }

    /**
     * A string longer than maxLength keeps its head and tail around an ellipsis, maxLength chars
     * in all. E.g. ("abcdefgh", 5) gives "ab…gh".
     */
    public static String middleShorten(String str, int maxLength) {
        if (str.length() <= maxLength) {
            return str;
        }
        // The chars left after the ellipsis are split with any extra going to the head: maxLength
        // 6 gives head 3 and tail 2, so "abcdefgh" becomes "abc…gh".
        int tail = (maxLength - 1) / 2;
        int head = maxLength - 1 - tail;
        return str.substring(0, head) + "…" + str.substring(str.length() - tail);
    }

    /**
     * "DPAD_UP" gives "DpadUp".
     */
    public static String toUpperCamelCase(String str) {
        StringBuilder sb = new StringBuilder();
        // Leading, trailing or doubled underscores give empty words, which are skipped, so
        // "_KEY__A_" gives "KeyA".
        for (String word : str.split("_")) {
            if (word.isEmpty()) continue;
            sb.append(word.substring(0, 1).toUpperCase()).append(word.substring(1).toLowerCase());
        }
        return sb.toString();
    }

    /**
     * Without head at its start, str is returned unchanged.
     */
    public static String deleteHeadString(String str, String head) {
        return str.startsWith(head) ? str.substring(head.length()) : str;
    }
}
