/*
 * A ShapePath backed by a single RectF; bounds, hit tests and the emptiness check all read that
 * rect.
 */
package com.zalrolor.gba.emulator.widget;

import android.graphics.RectF;

class RectPath implements ShapePath {

    private RectF mRect = new RectF();

    public RectPath() {
    }

    public RectPath(float left, float top, float right, float bottom) {
        setRect(left, top, right, bottom);
    }

    public RectPath(RectF rect) {
        setRect(rect);
    }

    public void setRect(RectF rect) {
        if (rect == null) return;
        // Keeps the caller's RectF itself, so later edits to it move the hit area. Null is ignored
        // and the previous rect stays.
        mRect = rect;
    }

    public void setRect(float left, float top, float right, float bottom) {
        RectF rect = new RectF(left, top, right, bottom);
        setRect(rect);
    }

    @Override
    public RectF getRect() {
        return mRect;
    }

    @Override
    public boolean contains(float x, float y) {
        return mRect.contains(x, y);
    }

    @Override
    public float getLeft() {
        return mRect.left;
    }

    @Override
    public float getTop() {
        return mRect.top;
    }

    @Override
    public boolean isEmpty() {
        // Zero width or height counts as empty; an inverted rect with negative size does not.
        return mRect.width() == 0 || mRect.height() == 0;
    }

}
