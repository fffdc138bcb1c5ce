/*
 * Menu click callback that gives the item's position and the MyMenuItem itself.
 */
package com.zalrolor.gba.emulator.interfaces;

import com.zalrolor.gba.emulator.bean.MyMenuItem;

public interface OnMyMenuClickListener {

    void onItemClick(int position, MyMenuItem item);

}
