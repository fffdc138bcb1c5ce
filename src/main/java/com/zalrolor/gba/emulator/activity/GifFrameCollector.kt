package com.zalrolor.gba.emulator.activity

import com.swordfish.libretrodroid.GLRetroView
import kotlinx.coroutines.flow.FlowCollector

// Adds a screenshot to the running GIF recording on every renderer event.
internal class GifFrameCollector(
    private val activity: EmulatorActivity
) : FlowCollector<GLRetroView.GLRetroEvents> {
    override suspend fun emit(value: GLRetroView.GLRetroEvents) {
        // Every event type adds a frame, not only FrameRendered. A null gifMaker skips taking the
        // screenshot.
        activity.gifMaker?.addFrame(activity.retroView.screenshot())
    }
}
