/*
 * Asks the Android media scanner to scan files so media indexes pick up changes. Each public
 * method sends its files through _scanFiles. That method skips paths under /data and passes each
 * path with its MIME type to MediaScannerConnection.
 */
package com.zalrolor.gba.emulator.utils;

import android.content.Context;
import android.media.MediaScannerConnection;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class NotifyFileUpdateUtils {

    private static void _scanFiles(Context context, File[] newFiles) {
        if (newFiles == null || newFiles.length == 0) {
            return;
        }
        List<String> list = new ArrayList<>();
        List<String> typeList = new ArrayList<>();
        // Paths and MIME types are added in step, so index i of both arrays refers to the same
        // file.
        for (File newFile : newFiles) {
            String path = newFile.getAbsolutePath();
            if (path.startsWith("/data")) {
                continue;
            }
            String fileType = FileUtils.getFileMimeType(newFile);
            list.add(path);
            typeList.add(fileType);
        }

        // No completion callback is given, so the caller is never told when scanning ends. If
        // every path was skipped, the arrays passed are empty.
        MediaScannerConnection.scanFile(context.getApplicationContext(), list.toArray(new String[0]), typeList.toArray(new String[0]), null);
    }

    public static void notifyFile(Context c, File f) {
        NotifyFileUpdateUtils.notifyFiles(c, f);
    }

    public static void notifyFiles(Context c, File ...f) {
        NotifyFileUpdateUtils._scanFiles(c, f);
    }

    public static void removeInvalidFile(Context c, File f) {
        // Runs the same scan as notifyFile.
        NotifyFileUpdateUtils.notifyFiles(c, f);
    }
}
