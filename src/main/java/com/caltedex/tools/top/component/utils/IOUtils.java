/*
 * Closes any number of resources in turn, so a failure on one still lets the rest be closed. Any
 * Exception, runtime ones included, is swallowed.
 */
package com.caltedex.tools.top.component.utils;

import java.io.Closeable;

public class IOUtils {

    /**
     * Null entries are skipped and exceptions from close() are ignored.
     */
    public static void closeQuietly(Closeable... closeables) {
        for (Closeable closeable : closeables) {
            if (closeable == null) continue;
            try {
                closeable.close();
            } catch (Exception ignored) {
            }
        }
    }
}
