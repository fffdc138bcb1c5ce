/*
 * Syncs a ROM's save files in both directions with a WebDAV server, storing each slot remotely as
 * one zip under yoGBA/. Uploads are queued in a preferences store keyed by slot name, with a
 * not-before time for each. A single background loop, guarded by an AtomicBoolean, drains that
 * queue while sync is enabled and the network is up. syncSlotFile downloads and unpacks the remote
 * zip and compares the battery save and each state file with the local copy by timestamp. It
 * copies newer remote files into the local save directory, and re-zips and uploads only when some
 * local file is newer or missing remotely.
 */
package com.zalrolor.gba.emulator.utils;

import com.caltedex.tools.top.component.thread.ThreadWrapper;
import com.caltedex.tools.top.component.utils.AppContext;
import com.zalrolor.gba.emulator.settings.AppSettings;
import com.zalrolor.gba.emulator.settings.FilePathConfigs;
import com.zalrolor.gba.emulator.webdav.SardineHolder;
import com.zalrolor.gba.emulator.webdav.WebDavFileResult;
import com.zalrolor.gba.emulator.webdav.WebDavRepository;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

class SaveSlotSyncUtils {

    /**
     * Resolved once, when the class loads.
     */
    private static final String LOAD_LOCAL_SAVE_DIR = FilePathConfigs.getSaveDirectory().getAbsolutePath();

    private static final String REMOTE_BASE_PATH = "yoGBA/";
    private static final String SP_NAME_UPLOAD = "UploadSaveSlot";

    /**
     * True while an upload loop is running, so at most one loop drains the queue at a time.
     */
    private static final AtomicBoolean isSaveSlotUploading = new AtomicBoolean(false);

    /**
     * Removing the slot's queued upload first means the upload loop will not push this slot while
     * the download sync runs. The sync itself runs on an IO thread, and the callback reaches the
     * UI thread from there.
     */
    static void downloadSaveSlot(String romPath, String slotName, Runnable callback) {
        SpUtils.getInstance(SP_NAME_UPLOAD, true).remove(slotName).apply();
        ThreadWrapper.ioThreadExecute(() -> {
            SaveSlotUtils.getBatteryMemoryFile(romPath, slotName);
            syncSlotFile(slotName, callback);
        });
    }

    static void uploadSaveSlot(String slotName) {
        if (slotName != null && !slotName.isEmpty()) {
            // Each call pushes the slot's deadline 500 ms ahead. For example, saves at t and t+200
            // make the slot due at t+700, so quick bursts of saves are merged into one upload.
            SpUtils.getInstance(SP_NAME_UPLOAD, true).putLong(slotName, System.currentTimeMillis() + 500).apply();
        }
        // If a loop is already running, this call only queues the slot; the running loop sees the
        // new key on its next pass.
        if (!isSaveSlotUploading.compareAndSet(false, true)) {
            return;
        }
        isSaveSlotUploading.set(true);
        ThreadWrapper.ioThreadExecute(() -> {
            // The loop exits when sync is turned off, the queue is empty, or the network still
            // fails after three checks. The flag is then cleared so a later call can start a new
            // loop.
            while (AppSettings.INSTANCE.isSyncEnable()) {
                SpUtils spUtils = SpUtils.getInstance(SP_NAME_UPLOAD, true);
                ArrayList<String> slotNames = spUtils.keyList();
                if (slotNames.isEmpty()) {
                    break;
                }
                if (!testNetConnection(3)) {
                    break;
                }
                boolean isHandlingTask = false;
                for (String name : slotNames) {
                    long limitTime = spUtils.getLong(name);
                    boolean result = false;
                    if (System.currentTimeMillis() > limitTime) {
                        result = syncSlotFile(name, null);
                    }
                    if (result) {
                        // The key is removed only if its deadline has not changed during the sync.
                        // A slot queued again mid-upload therefore stays for another pass, and
                        // failed syncs also stay queued.
                        if (spUtils.getLong(name) == limitTime) {
                            spUtils.remove(name);
                        }
                        isHandlingTask = true;
                    }
                }
                spUtils.apply();
                // Sleeps when nothing was synced in this pass, so waiting for deadlines or
                // retrying failures does not spin the CPU.
                if (!isHandlingTask) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException ignore) {
                    }
                }
            }
            isSaveSlotUploading.set(false);
        });
    }

    /**
     * Returns true when nothing needed uploading or the upload returned 0. Returns false when
     * creating the remote directory or the upload fails.
     */
    private static boolean syncSlotFile(String slotName, Runnable callback) {
        String slotPath = REMOTE_BASE_PATH + slotName + "_save.zip";
        WebDavFileResult openResult = openRemoteFile(slotPath);
        File slotTempDir = null;
        // With no remote bytes, slotTempDir stays null, so every existing local file counts as
        // local-only and marks the slot as changed.
        if (openResult.bytes != null) {
            File slotFile = FileUtils.createTempFile();
            slotTempDir = FileUtils.createTempDir();
            FileUtils.saveFile(slotFile, openResult.bytes);
            FileUtils.zipDecompression(slotFile, slotTempDir);
            FileUtils.deleteFile(slotFile);
        }

        File currentTempDir = FileUtils.createTempDir();
        boolean isSaveSlotChanged = false;

        // i = -1 is the battery save "name.sav"; 0 to 10 are the state files "name.ss0" to
        // "name.ss10", giving 12 files in all.
        for (int i = -1; i <= 10; i++) {
            boolean hasSlotFile = false;
            boolean hasSlotCurrent = false;

            String slotFileName;
            if (i == -1) {
                slotFileName = slotName + ".sav";
            } else {
                slotFileName = slotName + ".ss" + i;
            }

            File slotFile = null;
            if (slotTempDir != null) {
                slotFile = new File(slotTempDir, slotFileName);
            }
            File currentFile = new File(LOAD_LOCAL_SAVE_DIR, slotFileName);

            boolean slotFileExists = FileUtils.existsFile(slotFile);
            boolean currentFileExists = FileUtils.existsFile(currentFile);

            if (slotFileExists && currentFileExists) {
                // The .sav file is compared by file modification time. State files are compared by
                // the time that SaveSlotUtils.loadMetaTime reads from them.
                long slotTimeLocal = getFileTimestamp(currentFile, i);
                long slotTimeRemote = getFileTimestamp(slotFile, i);
                if (slotTimeLocal == slotTimeRemote) {
                    // 相同, 不操作
                } else if (slotTimeLocal < slotTimeRemote) {
                    hasSlotFile = true;
                } else {
                    hasSlotCurrent = true;
                    isSaveSlotChanged = true;
                }
            } else if (slotFileExists) {
                hasSlotFile = true;
            } else if (currentFileExists) {
                hasSlotCurrent = true;
                isSaveSlotChanged = true;
            }

            // currentTempDir collects the full upload set: newer remote files, newer local files,
            // and, below, remote files with equal times. The new zip thus holds every file known
            // on either side.
            if (hasSlotFile || hasSlotCurrent) {
                File taskFile = new File(currentTempDir, slotFileName);
                if (hasSlotFile) {
                    // A newer remote file goes into the upload set and also overwrites the local
                    // save file.
                    FileUtils.copyFile(slotFile, taskFile);
                    FileUtils.copyFile(slotFile, currentFile);
                } else {
                    FileUtils.copyFile(currentFile, taskFile);
                }
            } else {
                if (slotFileExists) {
                    File saveTempFile = new File(currentTempDir, slotFileName);
                    FileUtils.copyFile(slotFile, saveTempFile);
                }
            }
        }

        if (callback != null) {
            // The callback runs before any upload starts, once the local files have been updated.
            ThreadWrapper.uiThreadExecute(callback);
        }
        FileUtils.deleteDirectory(slotTempDir);

        // No local file is newer, so the remote zip is already complete; this counts as success
        // and nothing is sent.
        if (!isSaveSlotChanged) {
            FileUtils.deleteDirectory(currentTempDir);
            return true;
        }
        File saveSlotFile = FileUtils.createTempFile();
        FileUtils.zipCompressDirectory(currentTempDir, saveSlotFile);
        FileUtils.deleteDirectory(currentTempDir);

        // A conflict code from the open causes yoGBA/ to be created before the first upload. A
        // conflict on upload gets one create-and-retry below.
        if (openResult.code == WebDavRepository.ERROR_CODE_CONFLICT) {
            // 远程目录不存在时先创建
            if (createRemoteDirectory(REMOTE_BASE_PATH) != 0) {
                FileUtils.deleteFile(saveSlotFile);
                return false;
            }
        }
        int uploadResult = uploadFile(slotPath, saveSlotFile);
        if (uploadResult == WebDavRepository.ERROR_CODE_CONFLICT) {
            if (createRemoteDirectory(REMOTE_BASE_PATH) != 0) {
                FileUtils.deleteFile(saveSlotFile);
                return false;
            }
            uploadResult = uploadFile(slotPath, saveSlotFile);
            FileUtils.deleteFile(saveSlotFile);
            return uploadResult == 0;
        }
        FileUtils.deleteFile(saveSlotFile);
        return uploadResult == 0;
    }

    private static WebDavFileResult openRemoteFile(String filePath) {
        return WebDavRepository.getInstance()
                .openFile(SardineHolder.getInstance().loadConfig(AppContext.getContext()), filePath);
    }

    private static int createRemoteDirectory(String path) {
        return WebDavRepository.getInstance()
                .createDirectory(SardineHolder.getInstance().loadConfig(AppContext.getContext()), path);
    }

    private static int uploadFile(String filePath, File file) {
        return WebDavRepository.getInstance()
                .uploadFile(SardineHolder.getInstance().loadConfig(AppContext.getContext()), filePath, file);
    }

    /**
     * Recursive retry: with testCount 3 there are up to three checks, 500 ms apart, so about one
     * second of waiting at worst. A testCount of 1 means a single check with no sleep.
     */
    static boolean testNetConnection(int testCount) {
        boolean connection = NetworkUtils.isNetConnection();
        if (!connection && --testCount > 0) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException ignore) {
            }
            return testNetConnection(testCount);
        }
        return connection;
    }

    private static long getFileTimestamp(File file, int index) {
        if (index == -1) {
            return file.lastModified();
        } else {
            return SaveSlotUtils.loadMetaTime(file);
        }
    }
}
