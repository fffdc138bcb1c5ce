/*
 * Checks that ByteSparseArray.indexOfValue finds negative byte values stored by both put and
 * append, at the index given by key order.
 */
package com.zalrolor.gba.emulator.bean;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ByteSparseArrayTest {
    @Test
    public void negativeValuesAreFoundByIndexOfValue() {
        ByteSparseArray array = new ByteSparseArray();
        array.put(1, (byte) -2);
        array.append(2, (byte) -1);
        assertEquals(0, array.indexOfValue((byte) -2));
        assertEquals(1, array.indexOfValue((byte) -1));
    }
}
