/*
 * Suspending block that collects every renderer event with a GifFrameCollector, suspending for as
 * long as collection runs.
 */
package com.zalrolor.gba.emulator.activity

import kotlinx.coroutines.CoroutineScope

internal class GifRecordingBlock(
    private val activity: EmulatorActivity
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.retroView.glRetroEvents.collect(GifFrameCollector(activity))
    }
}
