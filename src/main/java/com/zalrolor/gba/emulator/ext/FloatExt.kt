/*
 * Decides by comparing the value with its own truncation to Long.
 */
package com.zalrolor.gba.emulator.ext

/**
 * Shortest text without a trailing ".0": 16f gives "16", 1.5f gives "1.5".
 */
fun Float.toShortString(): String {
    val whole = toLong()
    return if (whole.toFloat() == this) whole.toString() else toString()
}
