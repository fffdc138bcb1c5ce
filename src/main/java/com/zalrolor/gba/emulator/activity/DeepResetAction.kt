package com.zalrolor.gba.emulator.activity

import kotlin.jvm.internal.Ref

internal class DeepResetAction(
    private val isDeepReset: Ref.BooleanRef,
    private val activity: EmulatorActivity
) : () -> Unit {
    /**
     * The flag is read at invoke time, so changes made after construction still count. A deep
     * reset also reapplies cheats.
     */
    override fun invoke() {
        if (isDeepReset.element) {
            activity.applySettings(*arrayOf("rtcType", "cheats"))
        } else {
            activity.applySettings(*arrayOf("rtcType"))
        }
    }
}
