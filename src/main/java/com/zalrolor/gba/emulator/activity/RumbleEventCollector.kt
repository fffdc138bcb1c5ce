/*
 * Flow collector that forwards each rumble event unchanged to the activity's handler, one at a
 * time as they arrive.
 */
package com.zalrolor.gba.emulator.activity

import com.swordfish.libretrodroid.RumbleEvent
import kotlinx.coroutines.flow.FlowCollector

internal class RumbleEventCollector(
    private val activity: EmulatorActivity
) : FlowCollector<RumbleEvent> {
    override suspend fun emit(event: RumbleEvent) {
        activity.handleRumbleEvent(event)
    }
}
