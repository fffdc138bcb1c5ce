/*
 * Callback that reapplies emulator settings through the activity, choosing which setting keys to
 * pass from a flag fixed at construction.
 */
package com.zalrolor.gba.emulator.activity

internal class DeepResetAction(
    private val isDeepReset: Boolean,
    private val activity: EmulatorActivity
) : () -> Unit {
    /**
     * A deep reset also reapplies cheats.
     */
    override fun invoke() {
        if (isDeepReset) {
            activity.applySettings("rtcType", "cheats")
        } else {
            activity.applySettings("rtcType")
        }
    }
}
