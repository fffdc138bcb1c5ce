/*
 * Reduces the device's most preferred ABI to one of four standard names by substring match,
 * returning the raw ABI string when none matches.
 */
package com.zalrolor.gba.emulator.utils;

import android.os.Build;

public class SystemCpuUtil {

    public static final String ABI_X86 = "x86";
    public static final String ABI_X86_64 = "x86_64";

    public static final String ABI_ARMEABI_V7A = "armeabi-v7a";
    public static final String ABI_ARM64_V8A = "arm64-v8a";

    public static String getAbiType() {
        String abi = Build.SUPPORTED_ABIS[0];
        // "arm64" is tested before "armeabi", and "x86_64" before "x86", because "x86_64" also
        // contains "x86".
        if (abi.contains("arm64")) {
            return ABI_ARM64_V8A;
        } else if (abi.contains("armeabi")) {
            return ABI_ARMEABI_V7A;
        } else if (abi.contains("x86_64")) {
            return ABI_X86_64;
        } else if (abi.contains("x86")) {
            return ABI_X86;
        }
        return abi;
    }
}
