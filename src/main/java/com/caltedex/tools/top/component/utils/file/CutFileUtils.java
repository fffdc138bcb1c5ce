/*
 * Moves a file by renaming it into the target directory. The result is renameTo's own, so false
 * means the file stayed where it was; no copy is tried instead.
 */
package com.caltedex.tools.top.component.utils.file;

import java.io.File;

public class CutFileUtils {

    /**
     * Moves file into targetDirPath under the same name, creating the directory if needed.
     */
    public static boolean moveTo(File file, String targetDirPath) {
        File targetDir = new File(targetDirPath);
        targetDir.mkdirs();
        return file.renameTo(new File(targetDir, file.getName()));
    }
}
