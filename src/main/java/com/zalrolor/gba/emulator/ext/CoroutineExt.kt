/*
 * Switches the calling coroutine to the IO or Main dispatcher for block and returns its result.
 * mainExecute and uiExecute both use Dispatchers.Main.
 */
package com.zalrolor.gba.emulator.ext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun <T> ioExecute(block: suspend CoroutineScope.() -> T): T =
    withContext(Dispatchers.IO, block)

suspend fun <T> mainExecute(block: suspend CoroutineScope.() -> T): T =
    withContext(Dispatchers.Main, block)

suspend fun <T> uiExecute(block: suspend CoroutineScope.() -> T): T =
    withContext(Dispatchers.Main, block)
