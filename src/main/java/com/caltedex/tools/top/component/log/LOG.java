/*
 * Wraps android.util.Log and System.out. Every log call goes through logPrintln, which puts the
 * calling thread's name in front of the tag. t() turns any mix of values, arrays, collections and
 * maps into one readable string and logs it at error level under a fixed tag. The print methods
 * write to standard output and add no newline unless one is appended.
 */
package com.caltedex.tools.top.component.log;

import android.util.Log;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

public class LOG {
    /**
     * Joins each argument's string form with ", ", so t(1, null) logs "1, null". With no
     * arguments, or one argument that renders as an empty string, the message becomes "test"
     * instead of being empty.
     */
    public static void t(Object... args) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < args.length; i++) {
            Object arg = args[i];
            if (i != 0) {
                s.append(", ");
            }
            s.append(objToString(arg));
        }
        if (s.length() == 0) {
            s.append("test");
        }
        e("yoGBA>>>", s.toString());
    }

    /**
     * Renders values recursively. Null becomes "null" and byte arrays become two-digit uppercase
     * hex. Other primitive arrays use Arrays.toString. Object arrays, collections and maps recurse
     * into their elements, so nested arrays print their contents rather than identity strings.
     */
    private static String objToString(Object o) {
        if (null == o) {
            return "null";
        }
        if (o instanceof byte[]) {
            byte[] bytes = (byte[]) o;
            StringBuilder builder = new StringBuilder();
            builder.append("[");
            for (int i = 0; i < bytes.length; i++) {
                if (i != 0) {
                    builder.append(", ");
                }
                // A newline goes before every 16th byte, including the first, so rows are 16 wide.
                // For example, {1, 2} renders as "[\n01, 02\n]".
                if (i % 16 == 0) {
                    builder.append("\n");
                }
                // Masking with 0xff maps a signed byte to 0–255, so -1 prints as "FF". Values
                // below 0x10 get a leading zero to stay two digits wide.
                int value = bytes[i] & 0xff;
                if (value < 0x10) {
                    builder.append("0");
                }
                builder.append(Integer.toHexString(value).toUpperCase());
            }
            builder.append("\n]");
            return builder.toString();
        }
        if (o instanceof int[]) {
            return Arrays.toString((int[]) o);
        }
        if (o instanceof short[]) {
            return Arrays.toString((short[]) o);
        }
        if (o instanceof long[]) {
            return Arrays.toString((long[]) o);
        }
        if (o instanceof float[]) {
            return Arrays.toString((float[]) o);
        }
        if (o instanceof double[]) {
            return Arrays.toString((double[]) o);
        }
        if (o instanceof char[]) {
            return Arrays.toString((char[]) o);
        }
        if (o instanceof boolean[]) {
            return Arrays.toString((boolean[]) o);
        }
        if (o instanceof Object[]) {
            StringBuilder builder = new StringBuilder();
            builder.append("[");
            Object[] os = (Object[]) o;
            for (int i = 0; i < os.length; i++) {
                if (i != 0) {
                    builder.append(", ");
                }
                builder.append(objToString(os[i]));
            }
            builder.append("]");
            return builder.toString();
        }
        if (o instanceof Collection) {
            StringBuilder builder = new StringBuilder();
            builder.append("[");
            int index = 0;
            for (Object object : (Collection) o) {
                if (index != 0) {
                    builder.append(", ");
                }
                builder.append(objToString(object));
                index++;
            }
            builder.append("]");
            return builder.toString();
        }
        if (o instanceof Map) {
            StringBuilder builder = new StringBuilder();
            builder.append("[");
            int index = 0;
            // Each entry prints as "{key: value}", so a map of 1 to "a" gives "[{1: a}]". The
            // order follows the map's own iteration order.
            for (Map.Entry entry : ((Map<?, ?>) o).entrySet()) {
                if (index != 0) {
                    builder.append(", ");
                }
                builder.append("{");
                builder.append(objToString(entry.getKey()));
                builder.append(": ");
                builder.append(objToString(entry.getValue()));
                builder.append("}");
                index++;
            }
            builder.append("]");
            return builder.toString();
        }
        return o.toString();
    }

    public static int v(String tag, CharSequence msg) {
        return logPrintln(Log.VERBOSE, tag, msg);
    }

    public static int i(String tag, CharSequence msg) {
        return logPrintln(Log.INFO, tag, msg);
    }

    /**
     * The stack trace text is appended after a newline. toString is called on msg, so msg must be
     * non-null.
     */
    public static int i(String tag, CharSequence msg, Throwable tr) {
        return logPrintln(Log.INFO, tag, msg.toString() + "\n" + Log.getStackTraceString(tr));
    }

    public static int d(String tag, CharSequence msg) {
        return logPrintln(Log.DEBUG, tag, msg);
    }

    public static int w(String tag, CharSequence msg) {
        return logPrintln(Log.WARN, tag, msg);
    }

    public static int w(String tag, Throwable tr) {
        return logPrintln(Log.WARN, tag, Log.getStackTraceString(tr));
    }

    public static int w(String tag, CharSequence msg, Throwable tr) {
        return logPrintln(Log.WARN, tag, msg.toString() + "\n" + Log.getStackTraceString(tr));
    }

    public static int e(String tag, CharSequence msg) {
        return logPrintln(Log.ERROR, tag, msg);
    }

    /**
     * The tag passed to Log becomes "<threadName>/<tag>", for example "main/yoGBA>>>". The result
     * is the value Log.println returns.
     */
    private static int logPrintln(int priority, String tag, CharSequence msg) {
        return Log.println(priority, Thread.currentThread().getName() + "/" + tag, msg.toString());
    }

    /*System流*/

    public static void print(Object obj) {
        sysPrint(obj);
    }

    public static void println() {
        // Prints a single newline; sysPrint's concatenation turns the char into text.
        sysPrint('\n');
    }

    public static void println(Object obj) {
        sysPrint(obj + "\n");
    }

    public static void printf(String format, Object... args) {
        System.out.printf(format, args);
    }

    /**
     * Concatenating with "" converts any value, null included, to its string form before printing.
     */
    private static void sysPrint(Object msg) {
        System.out.print(msg + "");
    }
}
