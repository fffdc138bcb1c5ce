/*
 * Static helpers for decimal rounding, greatest common divisor, rounding up to multiples, lenient
 * int parsing and upper-case hex formatting. Rounding methods use BigDecimal with HALF_UP at a
 * fixed number of places. The parse methods return a default instead of throwing.
 */
package com.zalrolor.gba.emulator.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class NumberUtils {

    public static float round2(double number) {
        // new BigDecimal(double) keeps the exact binary value, so 2.675 is really 2.67499… and
        // rounds to 2.67, not 2.68.
        return new BigDecimal(number).setScale(2, RoundingMode.HALF_UP).floatValue();
    }

    public static double doubleRound2(double number) {
        return new BigDecimal(number).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    public static float floatRound2(float number) {
        return new BigDecimal(number).setScale(2, RoundingMode.HALF_UP).floatValue();
    }

    public static double doubleRound4(double number) {
        return new BigDecimal(number).setScale(4, RoundingMode.HALF_UP).doubleValue();
    }

    public static float floatRound4(double number) {
        return new BigDecimal(number).setScale(4, RoundingMode.HALF_UP).floatValue();
    }

    public static double doubleRound10(double number) {
        return new BigDecimal(number).setScale(10, RoundingMode.HALF_UP).doubleValue();
    }

    public static float floatRound10(float number) {
        return new BigDecimal(number).setScale(10, RoundingMode.HALF_UP).floatValue();
    }

    // 最大公约数
    public static int gcd(int a, int b) {
        // Euclid's algorithm on absolute values. gcd(12, 18) steps through (18, 12), (12, 6), (6,
        // 0) and returns 6; gcd(0, 0) returns 0.
        a = Math.abs(a);
        b = Math.abs(b);
        while (b != 0) {
            int r = a % b;
            a = b;
            b = r;
        }
        return a;
    }

    // 对齐到4的倍数（向上取整）
    public static int align4(int n) {
        // Example: 13 % 4 is 1, so 13 + 3 gives 16.
        int r = n % 4;
        return r == 0 ? n : n + (4 - r);
    }

    // 对齐到2的倍数（向上取整）
    public static int align2(int n) {
        int r = n % 2;
        return r == 0 ? n : n + (2 - r);
    }

    /**
     * 将整数 n 向上对齐到 mod 的倍数。
     * <p>
     * 等价行为：
     * - 若 n 已经是 mod 的倍数，返回 n；
     * - 否则返回 n + (mod - Math.floorMod(n, mod))。
     * <p>
     * 注意：当 mod 不是 2 的幂时也能正常向上对齐。
     *
     * @param n   需要对齐的整数（可为负数）
     * @param mod 对齐的模数，必须 > 0
     * @return 向上对齐后的整数
     */
    public static int align(int n, int mod) {
        if (mod <= 0) {
            throw new IllegalArgumentException("Alignment must be greater than 0");
        }
        // floorMod keeps the remainder non-negative for negative n: align(-5, 4) has r = 3 and
        // gives -4, while align(10, 3) gives 12.
        int r = Math.floorMod(n, mod);
        return r == 0 ? n : n + (mod - r);
    }


    // 解析十六进制返回基础类型 int
    public static int parseHex(CharSequence s) {
        return NumberUtils.parseHex(s, 0);
    }

    public static int parseHex(CharSequence s, int def) {
        if (s == null || s.length() == 0) return def;
        try {
            // Radix 16 accepts a leading sign but no "0x" prefix, so "FF" gives 255 and "0xFF"
            // returns def. Values above the int range, such as "FFFFFFFF", also return def.
            return Integer.parseInt(s.toString(), 16);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    // 解析整数返回基础类型 int
    public static int parseInt(CharSequence s) {
        return parseInt(s, 0);
    }

    public static int parseInt(CharSequence s, int def) {
        if (s == null || s.length() == 0) return def;
        try {
            // Blank, non-numeric or out-of-range text returns def rather than throwing.
            return Integer.parseInt(s.toString());
        } catch (NumberFormatException e) {
            return def;
        }
    }


    private static final char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();

    public static String toHexString(int number) {
        return NumberUtils.toHexString(number, 0);
    }

    public static String toHexString(int number, int mini) {

        // mini 约束
        if (mini < 1) mini = 1;

        // 计算最少 nibble 数（每 4 bit 一个 nibble）
        int nibbles;
        // Zero has no significant bits, so it still needs one digit. For other values the digit
        // count is ceil(significantBits / 4); for 0x1A3 that is (32 - 23 + 3) >> 2 = 3, giving
        // "1A3".
        if (number == 0) {
            nibbles = 1;
        } else {
            // ceil((32 - leadingZeros) / 4)
            nibbles = (32 - Integer.numberOfLeadingZeros(number) + 3) >> 2;
        }

        // 最终宽度
        if (nibbles < mini) nibbles = mini;

        // 直接生成 char 数组缓冲区而不是 StringBuilder + reverse
        char[] buf = new char[nibbles];
        // The buffer is filled from the right, so any extra width from mini comes out as leading
        // zeros: toHexString(10, 4) returns "000A".
        int idx = nibbles - 1;
        int v = number;

        while (idx >= 0) {
            buf[idx--] = HEX_CHARS[v & 0xF];
            // A negative number has no leading zeros and so takes all eight digits, as with -1
            // giving "FFFFFFFF".
            v >>>= 4; // 无符号逻辑右移，保证负数不会产生额外 nibble
        }

        // 直接用字符数组构造字符串
        return new String(buf);
    }


}
