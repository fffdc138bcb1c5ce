/*
 * Maps a value to a primitive long key, as consumed by ComparatorCompat.comparingLong.
 */
package com.caltedex.tools.top.component.compat.function;

public interface ToLongFunction<T> {
    long applyAsLong(T value);
}
