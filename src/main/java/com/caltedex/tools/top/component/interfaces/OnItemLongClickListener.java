/*
 * Long-press callback receiving the item's data and position and returning a boolean to its
 * caller.
 */
package com.caltedex.tools.top.component.interfaces;

public interface OnItemLongClickListener<T> {
    boolean onItemLongClick(T data, int position);
}
