/*
 * Callback receiving a clicked item's data together with its position.
 */
package com.caltedex.tools.top.component.interfaces;

public interface OnItemClickListener<T> {
    void onItemClick(T data, int position);
}
