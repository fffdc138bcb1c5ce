/*
 * Named key-mapping profile tied to a directory name and holding an Integer-to-Integer map; lists
 * show the mutable name as its label.
 */
package com.zalrolor.gba.emulator.bean;

import com.zalrolor.gba.emulator.interfaces.LabelTextInterface;

import java.util.HashMap;

public class KeyMappingConfig implements LabelTextInterface {
    public String name;
    public final String directoryName;
    public final HashMap<Integer, Integer> keymapping;

    /**
     * Stores the passed map itself, so later changes the caller makes to it show up here.
     */
    public KeyMappingConfig(String name, String directoryName, HashMap<Integer, Integer> mapping) {
        this.name = name;
        this.directoryName = directoryName;
        this.keymapping = mapping;
    }

    @Override
    public String getLabelText() {
        return name;
    }
}
