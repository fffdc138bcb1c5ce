/*
 * Scores how well a keyword appears as an in-order, case-sensitive subsequence of a text,
 * returning -1 when it does not.
 */
package com.zalrolor.gba.emulator.utils;

import android.text.TextUtils;

/**
 * 关键字模糊匹配工具
 */
public class KeywordMatchUtils {

    /**
     * 关键字匹配
     * @param str1 关键字
     * @param str2 被匹配的字符串
     */
    public static float match(String str1, String str2) {
        if (TextUtils.isEmpty(str1) || TextUtils.isEmpty(str2)) return -1;

        int len = str2.length();
        int len2 = str1.length();
        // A keyword longer than the text can't match.
        if (len < len2) return -1f;

        char c1 = str1.charAt(0);
        int equalsLength = 0;
        int end = 0;
        int start = 0;
        // Greedy: each keyword character is matched at the first position after the previous
        // match.
        for (int i = 0; i < len; i++) {
            // 按顺序逐个匹配关键字中的字符，记录最后一个字符匹配到的位置
            if (c1 == str2.charAt(i)) {
                equalsLength++;
                if (++start >= len2) {
                    end = i;
                    break;
                }
                c1 = str1.charAt(start);
            }
        }
        if (equalsLength >= len2) {
            // Matches that finish earlier score higher. For "ab" in "abc": end is 1 and
            // equalsLength is 2, so the score is 2/3 + (3−1−1)/3·100 ≈ 34.0.
            return equalsLength * 1f / len + (len - 1 - end) * 1f / len * 100;
        }
        // 匹配不到关键字,返回一个负数
        return -1f;
    }
}
