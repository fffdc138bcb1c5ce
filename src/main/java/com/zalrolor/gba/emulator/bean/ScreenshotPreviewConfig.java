/*
 * Immutable bundle of a preview screenshot bitmap with a separate viewport rectangle for each
 * screen orientation, landscape and portrait.
 */
package com.zalrolor.gba.emulator.bean;

import android.graphics.Bitmap;
import android.graphics.RectF;

/**
 * 备注：图片预览截图 bitmap、横屏的视口、竖屏的视口
 */

public class ScreenshotPreviewConfig {
    public final Bitmap bitmap; //  图片预览截图
    public final RectF landscapeViewport; // 横屏的视口
    public final RectF portraitViewport;  // 竖屏的视口

    public ScreenshotPreviewConfig(Bitmap bitmap, RectF landscapeViewport, RectF portraitViewport) {
        this.bitmap = bitmap;
        this.landscapeViewport = landscapeViewport;
        this.portraitViewport = portraitViewport;
    }
}
