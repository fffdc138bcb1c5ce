/*
 * Validates a file chosen by the user according to the enum constant, returning null on success or
 * a localized error message. DEFAULT accepts everything. BIOS copies a document-backed file to a
 * temporary file and then sends archives by extension to decompressBios. Any other file must pass
 * FileUtils.isGbaBiosFile before saveBiosFile copies it to gba_bios.bin in the mGBA directory.
 * decompressBios extracts the first matching archive entry to another temporary file and runs the
 * same check on it before saving.
 */
package com.zalrolor.gba.emulator.bean;

import com.caltedex.tools.top.component.utils.AppContext;
import com.caltedex.tools.top.component.utils.IOUtils;
import com.caltedex.tools.top.component.utils.file.DeleteFileUtils;
import com.zalrolor.gba.emulator.R;
import com.zalrolor.gba.emulator.settings.FilePathConfigs;
import com.zalrolor.gba.emulator.utils.FileUtils;

import java.io.File;
import java.io.RandomAccessFile;

import net.sf.sevenzipjbinding.IInArchive;
import net.sf.sevenzipjbinding.SevenZip;
import net.sf.sevenzipjbinding.impl.RandomAccessFileInStream;
import net.sf.sevenzipjbinding.simple.ISimpleInArchive;
import net.sf.sevenzipjbinding.simple.ISimpleInArchiveItem;

public enum FileChecker {
    DEFAULT(null),
    BIOS(file -> {
        String tempFilePath = null;
        File biosFile;
        // A document file has no direct File path, so a temporary copy is made and its path is
        // remembered for deletion.
        if (file.isDocumentFile()) {
            biosFile = FileUtils.copyRomFileToTemp(file);
            tempFilePath = biosFile.getAbsolutePath();
        }else{
            biosFile = file.getFile();
        }
        String endName = file.getEndName();
        String errorMsg;
        // The archive type is chosen by extension only: zip, 7z and rar all go through
        // 7-Zip-JBinding's format auto-detection.
        if (endName.equals("zip") || endName.equals("7z") || endName.equals("rar")) {
            errorMsg = decompressBios(biosFile, tempFilePath);
        }else if (FileUtils.isGbaBiosFile(biosFile)) {
            errorMsg = null;
            saveBiosFile(biosFile);
        }else {
            errorMsg = AppContext.getContext().getString(R.string.invalid_bios_file);
        }
        // A document file's temp copy is deleted on every path, as decompressBios does.
        DeleteFileUtils.deleteFile(tempFilePath);
        return errorMsg;
    });

    final Checker checker;

    FileChecker(Checker checker) {
        this.checker = checker;
    }

    public String checkFile(XFile file) {
        // A constant without a checker (DEFAULT) accepts every file.
        if (checker == null) {
            return null;
        }
        return checker.checkFile(file);
    }

    private interface Checker {
        String checkFile(XFile file);
    }

    private static void saveBiosFile(File biosFile) {
        File mgbaDir = FilePathConfigs.getMgbaDirectory();
        if (!mgbaDir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            mgbaDir.mkdirs();
        }
        File destFile = new File(mgbaDir, "gba_bios.bin");
        // An existing BIOS is deleted first, so the copied file replaces it.
        if (destFile.exists()) {
            //noinspection ResultOfMethodCallIgnored
            destFile.delete();
        }
        FileUtils.copyFile(biosFile, destFile);
    }

    private static String decompressBios(File biosFile, String tempFilePath) {
        int errorResId = 0;
        RandomAccessFile randomAccessFile = null;
        IInArchive inArchive = null;
        FileSequentialOutStream fileSequentialOutStream = null;
        File outTempFile = null;
        try {
            randomAccessFile = new RandomAccessFile(biosFile, "r");
            // Passing null as the format lets 7-Zip-JBinding detect the archive type from its
            // contents.
            inArchive = SevenZip.openInArchive(null, new RandomAccessFileInStream(randomAccessFile));
            ISimpleInArchive simpleInArchive = inArchive.getSimpleInterface();
            for (ISimpleInArchiveItem item : simpleInArchive.getArchiveItems()) {
                String path = item.getPath();
                if (item.isFolder()) {
                    continue;
                }
                String endName = FileUtils.getEndName(path);
                // Only the first non-folder entry ending in gba, bin or bios is extracted, and any
                // later ones are ignored.
                if (endName.equals("gba")
                        || endName.equals("bin")
                        || endName.equals("bios")) {
                    outTempFile = FileUtils.createTempFile();
                    fileSequentialOutStream = new FileSequentialOutStream(outTempFile);
                    item.extractSlow(fileSequentialOutStream);
                    // An extraction that leaves no file counts as a failed unzip, and outTempFile
                    // is cleared so the save step is skipped.
                    if (!FileUtils.existsFile(outTempFile)) {
                        DeleteFileUtils.deleteFile(outTempFile);
                        errorResId = R.string.unzip_bios_failed;
                        outTempFile = null;
                    }
                    break;
                }
            }
            // Finding no matching entry while no error has been recorded yet yields the "no BIOS
            // in archive" message.
            if (outTempFile == null && errorResId == 0) {
                errorResId = R.string.no_bios_in_zip;
            }
        } catch (Exception e) {
            // Any failure while opening or reading the archive, including one raised during
            // extraction, is reported as an unparseable archive.
            errorResId = R.string.parse_zip_failed;
        } finally {
            IOUtils.closeQuietly(inArchive, randomAccessFile, fileSequentialOutStream);

            DeleteFileUtils.deleteFile(tempFilePath);
        }
        if (outTempFile != null) {
            // The extracted file is only saved when it passes the same BIOS check as uncompressed
            // files.
            if (FileUtils.isGbaBiosFile(outTempFile)) {
                saveBiosFile(outTempFile);
            }else{
                errorResId = R.string.invalid_bios_file;
            }
            outTempFile.delete();
        }
        // A zero resource id means success, so null is returned.
        return (errorResId == 0 ? null : AppContext.getContext().getString(errorResId));
    }
}
