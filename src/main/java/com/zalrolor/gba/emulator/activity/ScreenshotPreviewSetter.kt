/*
 * Callback that shows the captured bitmap as a screenshot preview on the activity's game pad view,
 * with both orientation viewports.
 */
package com.zalrolor.gba.emulator.activity

import android.graphics.Bitmap
import android.util.Size
import com.zalrolor.gba.emulator.bean.ScreenshotPreviewConfig

internal class ScreenshotPreviewSetter(
    private val activity: EmulatorActivity,
    private val bitmap: Bitmap
) : (Size) -> Unit {
    /**
     * Only the portrait viewport uses the given width and height; the landscape viewport takes
     * none.
     */
    override fun invoke(portraitSize: Size) {
        activity.gamePadView.setScreenshotPreview(
            ScreenshotPreviewConfig(
                bitmap,
                activity.virtualGamePadConfigs.getLandscapeViewport(),
                activity.virtualGamePadConfigs.getPortraitViewport(portraitSize.width, portraitSize.height)
            )
        )
    }
}
