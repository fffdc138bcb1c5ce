/*
 * Listener for soft keyboard shown, hidden, and shown-by-focus-change events; every method has an
 * empty default, so implementers override only what they need.
 */
package com.caltedex.tools.top.component.interfaces;

import android.view.View;

public interface OnSoftKeyBoardChangeListener {

    default void onSoftKeyBoardShow(int softKeyBoardHeight) {
    }

    default void onSoftKeyBoardHide() {
    }

    default void onSoftKeyBoardShowByFocusedChange(View newFocus) {
    }
}
