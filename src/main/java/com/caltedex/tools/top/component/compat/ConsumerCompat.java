/*
 * Callback that receives one value and returns nothing.
 */
package com.caltedex.tools.top.component.compat;

public interface ConsumerCompat<T> {
    void accept(T t);
}
