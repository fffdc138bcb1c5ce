/*
 * Flow collector that ignores the Unit signal value and saves battery memory on each emission.
 */
package com.zalrolor.gba.emulator.activity

import kotlinx.coroutines.flow.FlowCollector

internal class SaveBatteryCollector(
    private val activity: EmulatorActivity
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        activity.saveBatteryMemory()
    }
}
