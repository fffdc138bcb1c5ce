/*
 * Callback that hands the captured state bytes to the activity's autoSave when invoked.
 */
package com.zalrolor.gba.emulator.activity

internal class AutoSaveAction(
    private val activity: EmulatorActivity,
    private val gameStateRestore: ByteArray
) : () -> Unit {
    override fun invoke() {
        activity.autoSave(gameStateRestore)
    }
}
