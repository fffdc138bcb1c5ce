/*
 * Lets a Boolean result run a fallback block inline and keep chaining.
 */
package com.zalrolor.gba.emulator.ext

/**
 * Runs block only when the receiver is false, and returns the receiver.
 */
inline fun Boolean.ifFalse(block: () -> Unit): Boolean {
    if (!this) block()
    return this
}
