/*
 * Cheat code formats, each with a short name used as a string key and a display-name string
 * resource. Three lookups convert between forms: declaration position through ordinalOf, short
 * name through ofShortName, and the integer code returned by getMgbaCheatType.
 */
package com.zalrolor.gba.emulator.bean;

import com.zalrolor.gba.emulator.R;

public enum MyCheatType {
    AutoDetect("auto"),
    GameShark1or2("gs1"),
    GameShark3("gs3"),
    CodeBreaker("cb"),
    RawCode("raw");

    public final String shortName;

    MyCheatType(String shortName) {
        this.shortName = shortName;
    }

    public int getNameRes() {
        switch (this) {
            case GameShark1or2: return R.string.game_shark_1_or_2;
            case GameShark3: return R.string.game_shark_3;
            case CodeBreaker: return R.string.code_breaker;
            case RawCode: return R.string.raw_code;
            case AutoDetect:
            default:
                return R.string.auto_detect;
        }
    }

    /**
     * These codes do not follow declaration order: CodeBreaker sits at position 3 but returns 1,
     * and GameShark1or2 sits at position 1 but returns 2.
     */
    public int getMgbaCheatType() {
        switch (this) {
            case GameShark1or2: return 2;
            case GameShark3: return 3;
            case CodeBreaker: return 1;
            case RawCode: return 4;
            case AutoDetect:
            default:
                return 0;
        }
    }

    /**
     * Position 0 and any number outside 1 to 4 give AutoDetect.
     */
    public static MyCheatType ordinalOf(int value) {
        switch (value) {
            case 1: return GameShark1or2;
            case 2: return GameShark3;
            case 3: return CodeBreaker;
            case 4: return RawCode;
            default:return AutoDetect;
        }
    }

    public static MyCheatType ofShortName(String shortName) {
        // Null, empty and unknown names, and "auto" as well, all resolve to AutoDetect, so this
        // lookup never returns null.
        if (shortName == null || shortName.isEmpty()) {
            return AutoDetect;
        }
        switch (shortName) {
            case "gs1": return GameShark1or2;
            case "gs3": return GameShark3;
            case "cb": return CodeBreaker;
            case "raw": return RawCode;
            case "auto":
            default:
                return AutoDetect;
        }
    }
}
