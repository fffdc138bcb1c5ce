package com.caltedex.tools.top.component.wheel;

/**
 * Wheel formatter which provides simple ability to format text
 */
interface WheelFormatter {

    /**
     * Format the item to display at wheel view
     *
     * @param item the item
     * @return formatted item string
     */
    String formatItem(Object item);
}
