/*
 * Pairs a save slot's numeric id with the file that backs it.
 */
package com.zalrolor.gba.emulator.bean;

import java.io.File;

/**
 * 备注：存档槽
 */

public class SaveSlot {

    public final int id;    // 存档槽 ID
    public final File file;    // 存档槽文件路径

    public SaveSlot(int id, File file) {
        this.id = id;
        this.file = file;
    }

}
