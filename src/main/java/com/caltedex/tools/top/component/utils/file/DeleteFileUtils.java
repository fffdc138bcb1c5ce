/*
 * Deletes single files by File or by path, and whole directory trees depth first. Null or empty
 * input returns false without touching the file system.
 */
package com.caltedex.tools.top.component.utils.file;

import java.io.File;

public class DeleteFileUtils {

    public static boolean deleteFile(File file) {
        return file != null && file.delete();
    }

    public static boolean deleteFile(String path) {
        return path != null && !path.isEmpty() && deleteFile(new File(path));
    }

    /**
     * Deletes everything under dirPath, subdirectories included. keepRoot leaves dirPath itself in
     * place, so files can still be written straight into it.
     */
    public static boolean deleteDirectory(String dirPath, boolean keepRoot) {
        File dir = new File(dirPath);
        File[] files = dir.listFiles();
        boolean result = true;
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    result &= deleteDirectory(file.getPath(), false);
                } else {
                    result &= file.delete();
                }
            }
        }
        // Children go first because a directory must be empty to be deleted. dir.delete() runs
        // before result is tested, so the root is still tried after a child failed, and any
        // failure makes the result false.
        return keepRoot ? result : dir.delete() && result;
    }
}
