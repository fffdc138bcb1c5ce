package com.caltedex.tools.top.component.wheel;

/**
 * Provider text for item
 */
interface WheelTextProvider {

    /**
     * Return the text of item
     *
     * @return item's text
     */
    String provideText();
}
