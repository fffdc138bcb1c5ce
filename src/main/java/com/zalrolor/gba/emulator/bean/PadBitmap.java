/*
 * Holds a user's custom pad image: its source path, a bitmap that can be swapped, and a fixed
 * float size read back through the two getters.
 */
package com.zalrolor.gba.emulator.bean;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.SizeF;

/**
 * 备注：用户自定义的图片 类
 */

public class PadBitmap {

    public final String iconPath;
    public Bitmap bitmap;
    public final SizeF size;    // 使用浮点类型的大小


    public PadBitmap(String iconPath, Bitmap bitmap, float width, float height) {
        // An empty path string is stored as null, so callers only need to test for null.
        this.iconPath = TextUtils.isEmpty(iconPath) ? null : iconPath;
        this.bitmap = bitmap;
        this.size = new SizeF(width, height);
    }

    public float getWidth() {
        return this.size.getWidth();
    }

    public float getHeight() {
        return this.size.getHeight();
    }



}
