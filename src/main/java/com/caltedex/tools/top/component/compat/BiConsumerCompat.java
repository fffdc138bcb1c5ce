/*
 * Callback that receives a key and a value and returns nothing.
 */
package com.caltedex.tools.top.component.compat;

public interface BiConsumerCompat<K, V> {
    void accept(K key, V value);
}
