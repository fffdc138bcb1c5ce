/*
 * Callback for a chosen date, with the month counted from 1.
 */
package com.caltedex.tools.top.component.wheel;

public interface OnDateSelectedListener {

    /**
     * @param month 1 to 12
     */
    void onDateSelected(int year, int month, int day);
}
