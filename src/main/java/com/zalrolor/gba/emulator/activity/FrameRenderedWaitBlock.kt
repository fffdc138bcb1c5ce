package com.zalrolor.gba.emulator.activity

import com.zalrolor.gba.emulator.ext.uiExecute
import com.swordfish.libretrodroid.GLRetroView
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first

// Waits for the next rendered frame, then runs the action on the UI thread.
internal class FrameRenderedWaitBlock(
    private val activity: EmulatorActivity,
    private val action: () -> Unit
) : suspend () -> Unit {
    override suspend fun invoke() {
        // Other event types are skipped, and first() stops collecting after one FrameRendered
        // arrives.
        activity.retroView.glRetroEvents.filterIsInstance<GLRetroView.GLRetroEvents.FrameRendered>().first()
        uiExecute { action() }
    }
}
