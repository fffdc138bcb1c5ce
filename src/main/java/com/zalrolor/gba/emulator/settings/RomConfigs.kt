/*
 * Groups ROM code strings into five fixed sets whose field names pair them with a save kind: 128K
 * flash, EEPROM, 64K flash, none and SRAM. @JvmField exposes each set as a plain static field, so
 * Java callers read it without a getter.
 */
package com.zalrolor.gba.emulator.settings

object RomConfigs {
    @JvmField
    val FLASH_128K_ROM_CODES: HashSet<String> = hashSetOf(
        "BFTJ", "BGWJ", "BPEF", "BPED", "BPEI", "BPEJ", "BPES", "BPEE", "BPRF", "BPRD", "BPRI",
        "BPRJ", "BPRS", "BPRE", "BPGF", "BPGD", "BPGI", "BPGJ", "BPGS", "BPGE", "B24P", "B24J",
        "B24E", "AXVF", "AXVD", "AXVI", "AXVJ", "AXVS", "AXVE", "AXPF", "AXPD", "AXPI", "AXPJ",
        "AXPS", "AXPE", "AX4P", "AX4J", "AX4E",
        "BKAJ"
    )
    /**
     * Lookups by contains() match whole strings exactly, so the one- and three-letter entries here
     * match only keys equal to them.
     */
    @JvmField
    val EEPROM_ROM_CODES: HashSet<String> = hashSetOf(
        "BUFE", "BLFE", "BDKJ", "BT4E", "BG3E", "BDBP", "BDBE", "ALGP", "ALGE", "ALFP", "ALFE",
        "ALFJ", "FM2J", "FNMJ", "FMRJ", "FPTJ", "FLBJ", "FFMJ", "FTKJ", "FTUJ", "FADJ", "FSDJ",
        "F", "KYG",
    )
    @JvmField
    val FLASH_64K_ROM_CODES: HashSet<String> = hashSetOf("AFXP", "AFXJ", "AFXE")
    @JvmField
    val NONE_SAVE_ROM_CODES: HashSet<String> = hashSetOf("AI2E", "AI2P")
    @JvmField
    val SRAM_ROM_CODES: HashSet<String> = hashSetOf("A2YE", "BYGP", "BYGE", "BY6P", "BY6E")
}
