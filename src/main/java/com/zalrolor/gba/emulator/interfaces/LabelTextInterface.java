/*
 * Contract for any object that returns a string as its label text.
 */
package com.zalrolor.gba.emulator.interfaces;

public interface LabelTextInterface {
    String getLabelText();
}
