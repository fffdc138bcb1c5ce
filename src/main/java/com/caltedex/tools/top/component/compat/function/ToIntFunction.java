/*
 * Maps a value to a primitive int key, as consumed by ComparatorCompat.comparingInt.
 */
package com.caltedex.tools.top.component.compat.function;

public interface ToIntFunction<T> {
    int applyAsInt(T value);
}
