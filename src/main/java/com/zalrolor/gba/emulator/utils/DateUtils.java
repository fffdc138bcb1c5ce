/*
 * Wraps the wall-clock time in epoch milliseconds behind one call.
 */
package com.zalrolor.gba.emulator.utils;

public class DateUtils {

    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }
}
