/*
 * Null-tolerant array helpers: a bounded byte copy, element-wise int array equality, and a linear
 * search with a membership test built on it.
 */
package com.caltedex.tools.top.component.compat;

public class ArraysCompat {

    public static int copyTo(byte[] src, int srcPos, byte[] dest, int destPos, int length) {
        if (src == null || dest == null) return 0;
        if (srcPos < 0 || destPos < 0 || length < 0) return 0;
        // The copy is clamped to what fits in both arrays. With src of 10 bytes from srcPos 8, and
        // dest of 5 from 0, length 4 copies min(2, 5, 4) = 2 bytes and returns 2.
        int copyLength = Math.min(src.length - srcPos, dest.length - destPos);
        int actualLength = Math.min(copyLength, length);
        // A position past the end of its array makes the room negative, so nothing is copied and
        // that negative count is returned; treat any result of 0 or less as nothing copied.
        if (actualLength > 0) System.arraycopy(src, srcPos, dest, destPos, actualLength);
        return actualLength;
    }

    public static boolean equals(int[] a1, int[] a2) {
        // The same reference counts as equal, including both arguments being null.
        if (a1 == a2)
            return true;
        if (a1 == null || a2==null)
            return false;
        int length = a1.length;
        if (a2.length != length)
            return false;

        for (int i=0; i<length; i++)
            if (a1[i] != a2[i])
                return false;

        return true;
    }

    public static boolean contains(int[] array, int v) {
        return indexOf(array, v) != -1;
    }

    public static int indexOf(int[] array, int v) {
        // A null array behaves like an empty one and yields -1, so contains returns false.
        if (array == null) return -1;
        for (int i = 0; i < array.length; i++) {
            if (array[i] == v) { return i; }
        }
        return -1;
    }
}
