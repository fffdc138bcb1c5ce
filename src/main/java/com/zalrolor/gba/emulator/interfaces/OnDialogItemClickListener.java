package com.zalrolor.gba.emulator.interfaces;

import android.app.Dialog;

/**
 * Generic over the item type, so one dialog callback fits any list element type.
 */
public interface OnDialogItemClickListener<T> {

    /**
     * 弹框点击事件
     *
     * @param dialog 弹框本身
     * @param item   当前item
     * @param index  序号([0,n-1])
     */
    void onItemClick(Dialog dialog, T item, int index);

}
