/*
 * Save-memory types a game can use, each carrying a stored integer code and a display-name string
 * resource. AUTODETECT's code is -1 and NONE's is 0, so declaration positions and codes diverge,
 * and two lookups exist: ordinalOf for positions and valueOf for codes.
 */
package com.zalrolor.gba.emulator.bean;

import com.zalrolor.gba.emulator.R;

public enum GameSaveType {
    /* 存档类型：自动探测*/
    AUTODETECT(-1),
    /* 存档类型：SRAM*/
    SRAM(1),
    /* 存档类型：Flash 512*/
    FLASH512(2),
    /* 存档类型：Flash 1M*/
    FLASH1M(3),
    /* 存档类型：EEPROM*/
    EEPROM(4),
    /* 存档类型：EEPROM 512*/
    EEPROM512(5),
    /* 存档类型：SRAM 512*/
    SRAM512(6),
    /* 存档类型：NONE*/
    NONE(0);

    public final int value;

    GameSaveType(int value) {
        this.value = value;
    }

    public int getNameRes() {
        switch (this) {
            case SRAM: return R.string.save_type_sram;
            case FLASH512: return R.string.save_type_flash_512;
            case FLASH1M: return R.string.save_type_flash_1m;
            case EEPROM: return R.string.save_type_eeprom;
            case EEPROM512: return R.string.save_type_eeprom_512;
            case SRAM512: return R.string.save_type_sram_512;
            case NONE: return R.string.save_type_none;
            case AUTODETECT:
            default: return R.string.save_type_auto_detect;
        }
    }

    /**
     * Maps a declaration position from 0 to 7, not the value field. Example: 0 gives AUTODETECT
     * here but NONE from valueOf, and 7 gives NONE here but AUTODETECT from valueOf; anything
     * outside 1 to 7 gives AUTODETECT.
     */
    public static GameSaveType ordinalOf(int value) {
        switch (value) {
            case 1: return SRAM;
            case 2: return FLASH512;
            case 3: return FLASH1M;
            case 4: return EEPROM;
            case 5: return EEPROM512;
            case 6: return SRAM512;
            case 7: return NONE;
            default: return AUTODETECT;
        }
    }

    /**
     * Maps the value field back to a constant; -1 and any unlisted code give AUTODETECT.
     */
    public static GameSaveType valueOf(int value) {
        switch (value) {
            case 1: return SRAM;
            case 2: return FLASH512;
            case 3: return FLASH1M;
            case 4: return EEPROM;
            case 5: return EEPROM512;
            case 6: return SRAM512;
            case 0: return NONE;
            case -1:
            default:
                return AUTODETECT;
        }
    }
}
