/*
 * Presents either an array or a list through one read-only interface of indexed access, iteration,
 * size and emptiness. Each constructor sets exactly one of the two fields and neither is
 * reassigned afterwards. Every method therefore branches on isList() and otherwise treats the
 * wrapper as an array, and get inherits the wrapped type's bounds checks.
 */
package com.caltedex.tools.top.component.utils;

import androidx.annotation.NonNull;

import com.caltedex.tools.top.component.compat.ConsumerCompat;

import java.util.List;

/**
 * 【固定】列表包裹器
 */
public class ArraysListWrapper<T> {
    private List<T> list;
    private T[] array;

    public ArraysListWrapper(@NonNull T[] array) {
        this.array = array;
    }

    public ArraysListWrapper(@NonNull List<T> list) {
        this.list = list;
    }

    public boolean isList() {
        return list != null;
    }

    public boolean isArray() {
        return array != null;
    }

    public T get(int index) {
        return isList() ? list.get(index) : array[index];
    }

    public void forEach(@NonNull ConsumerCompat<T> consumer) {
        if (isList()) {
            for (T o : list) {
                consumer.accept(o);
            }
        } else {
            for (T o : array) {
                consumer.accept(o);
            }
        }
    }

    public int size() {
        return isList() ? list.size() : array.length;
    }

    public boolean isEmpty() {
        return isList() ? list.isEmpty() : array.length == 0;
    }

    public boolean isNotEmpty() {
        return !isEmpty();
    }
}
