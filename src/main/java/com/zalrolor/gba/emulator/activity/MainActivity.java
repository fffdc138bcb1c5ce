/*
 * The main ROM browser. On path setup it lists the ROM file types from FileUtils, files picks
 * under history key 0 and stays open after a pick. A picked file becomes a RomFileResult through
 * RomUtils and, when that is not null, is opened in EmulatorActivity.
 */
package com.zalrolor.gba.emulator.activity;

import android.content.Intent;
import android.os.Bundle;

import com.zalrolor.gba.emulator.bean.RomFileResult;
import com.zalrolor.gba.emulator.bean.XFile;
import com.zalrolor.gba.emulator.utils.FileUtils;
import com.zalrolor.gba.emulator.utils.RomUtils;

public class MainActivity extends FileBrowserActivity {
    /**
     * True from onCreate until onDestroy of an instance.
     */
    public static boolean Existence = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Existence = true;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Every return to this screen clears the ROM temp files.
        FileUtils.clearRomTempFile();
    }

    @Override
    protected void initDefaultPath() {
        this.setTypes(FileUtils.GBA_ROM_FORMATS);
        this.setHistoryNum(0);
        this.setFinishOnSelected(false);
        // A recreated screen goes back to its restored folder and keeps its restored history.
        this.setCurrentFilePath(this.curPath != null ? this.curPath : getHistoryPath(0));
    }

    @Override
    public void onFileSelected(XFile file) {
        RomFileResult romFileResult = RomUtils.processFile(file);
        if (romFileResult == null) {
            return;
        }
        Intent intent = new Intent(this.mContext, EmulatorActivity.class);
        intent.putExtra("romFileResult", romFileResult);
        startActivity(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Existence = false;
    }
}
