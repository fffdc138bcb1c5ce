/*
 * Holds one cheat entry: a type, a display name, an on/off flag and its code lines. The defaults
 * are AutoDetect, enabled and no codes.
 */
package com.zalrolor.gba.emulator.bean;

public class CheatCode {
    public MyCheatType type = MyCheatType.AutoDetect;
    public String name;
    public boolean enabled = true;
    public String[] codes = new String[0];

    public CheatCode() {
    }

    public CheatCode(MyCheatType type, String name, boolean enabled, String[] codes) {
        this.type = type;
        this.name = name;
        this.enabled = enabled;
        this.codes = codes;
    }
}
