/*
 * Hit shape contract: bounds, top-left corner, point test and emptiness check.
 */
package com.zalrolor.gba.emulator.widget;

import android.graphics.RectF;

public interface ShapePath {
    float getLeft();

    float getTop();

    RectF getRect();

    boolean contains(float x, float y);

    boolean isEmpty();

    default boolean isNotEmpty() {
        return !isEmpty();
    }


}
