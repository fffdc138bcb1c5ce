/*
 * Turns a user-picked file into a loadable .gba path, and guesses a save type from the ROM header.
 * processFile first copies document-backed files to a temp file. It then sends zip, 7z and rar
 * archives to decompress, maps a plain .sav to its sibling .gba, and returns null for any other
 * extension. decompress extracts the first .gba entry through 7-Zip-JBinding into a temp file,
 * shows a toast on failure when asked, and in its finally block deletes the temp copy of the
 * source. saveTypeCorrection changes the save type only when the caller passed the autodetect
 * value.
 */
package com.zalrolor.gba.emulator.utils;

import com.caltedex.tools.top.component.bean.FileNameBean;
import com.caltedex.tools.top.component.toast.ToastUtils;
import com.caltedex.tools.top.component.utils.IOUtils;
import com.caltedex.tools.top.component.utils.file.DeleteFileUtils;
import com.zalrolor.gba.emulator.R;
import com.zalrolor.gba.emulator.bean.FileSequentialOutStream;
import com.zalrolor.gba.emulator.bean.GameSaveType;
import com.zalrolor.gba.emulator.bean.RomFileResult;
import com.zalrolor.gba.emulator.bean.XFile;
import com.zalrolor.gba.emulator.settings.RomConfigs;

import java.io.File;
import java.io.RandomAccessFile;

import net.sf.sevenzipjbinding.ExtractOperationResult;
import net.sf.sevenzipjbinding.IInArchive;
import net.sf.sevenzipjbinding.SevenZip;
import net.sf.sevenzipjbinding.impl.RandomAccessFileInStream;
import net.sf.sevenzipjbinding.simple.ISimpleInArchiveItem;

public class RomUtils {


    /**
     * Returns an explicit save type unchanged. For autodetect, it reads four ASCII bytes at header
     * offset 0xAC and checks them against the RomConfigs lists in this order: flash 128K, flash
     * 64K, EEPROM, SRAM, none. A code in several lists therefore gets the first match. If no list
     * matches, the text "pokemon" at 0x108 selects FLASH1M; otherwise autodetect is returned.
     */
    public static int saveTypeCorrection(byte[] buffer, int saveType) {
        if (saveType != GameSaveType.AUTODETECT.value) {
            return saveType;
        }
        String romCode = ByteUtils.readAscii(buffer, 0xAC, 4);
        if (RomConfigs.FLASH_128K_ROM_CODES.contains(romCode)) {
            return GameSaveType.FLASH1M.value;
        }
        if (RomConfigs.FLASH_64K_ROM_CODES.contains(romCode)) {
            return GameSaveType.FLASH512.value;
        }
        if (RomConfigs.EEPROM_ROM_CODES.contains(romCode)) {
            return GameSaveType.EEPROM.value;
        }
        if (RomConfigs.SRAM_ROM_CODES.contains(romCode)) {
            return GameSaveType.SRAM.value;
        }
        if (RomConfigs.NONE_SAVE_ROM_CODES.contains(romCode)) {
            return GameSaveType.NONE.value;
        }
        if (ByteUtils.readAscii(buffer, 0x108, 7).equals("pokemon")) {
            return GameSaveType.FLASH1M.value;
        }
        return GameSaveType.AUTODETECT.value;
    }

    public static RomFileResult processFile(XFile file) {
        return processFile(file, true);
    }

    /**
     * For a document file, sourcePath stays null and tempSourcePath names the temp copy; for a
     * plain file it is the reverse. The caller can use this to tell which path is disposable.
     */
    public static RomFileResult processFile(XFile file, boolean showToast) {
        File romFile;
        String sourcePath = null;
        String tempSourcePath = null;
        if (file.isDocumentFile()) {
            romFile = FileUtils.copyRomFileToTemp(file);
            tempSourcePath = romFile.getAbsolutePath();
        } else {
            romFile = file.getFile();
            sourcePath = romFile.getAbsolutePath();
        }
        String endName = file.getEndName();
        // Archives are recognised by lower-case extension only. decompress receives tempSourcePath
        // so it can remove the copy once extraction is done.
        if (endName.equals("zip") || endName.equals("7z") || endName.equals("rar")) {
            return decompress(sourcePath, romFile, tempSourcePath, showToast);
        }
        // For a plain file, the last three characters are swapped, so "game.sav" becomes
        // "game.gba". The method returns null if that sibling does not exist. Document-backed .sav
        // files skip this step and fail the gba check below.
        if (endName.equals("sav") && !file.isDocumentFile()) {
            StringBuilder builder = new StringBuilder(romFile.getAbsolutePath());
            builder.delete(builder.length() - 3, builder.length());
            builder.append("gba");
            romFile = new File(builder.toString());
            if (!FileUtils.existsFile(romFile)) {
                return null;
            }
            endName = "gba";
        }
        if (!endName.equals("gba")) {
            return null;
        }
        return new RomFileResult(romFile.getAbsolutePath(), sourcePath, tempSourcePath);
    }

    private static RomFileResult decompress(String sourcePath, File sourceFile, String tempSourcePath, boolean showToast) {
        File result = null;
        RandomAccessFileInStream inStream = null;
        FileSequentialOutStream outStream = null;
        try {
            inStream = new RandomAccessFileInStream(new RandomAccessFile(sourceFile, "r"));
            // Passing null as the format lets 7-Zip-JBinding detect the archive type from its
            // content rather than from the extension.
            IInArchive archive = SevenZip.openInArchive(null, inStream);
            ISimpleInArchiveItem[] items = archive.getSimpleInterface().getArchiveItems();
            ISimpleInArchiveItem target = null;
            // The first matching entry wins. The ".gba" test is case-sensitive, so an entry ending
            // in ".GBA" is not picked.
            for (ISimpleInArchiveItem item : items) {
                String path = item.getPath();
                if (!item.isFolder() && path.endsWith(".gba")) {
                    target = item;
                    break;
                }
            }
            if (target != null) {
                // The output temp file is named from the archive's name with its suffix set to
                // gba.
                result = FileUtils.createTempFile(new FileNameBean(sourceFile.getName()).setSuffix("gba").toString());
                outStream = new FileSequentialOutStream(result);
                // A corrupt entry reports an error result rather than throwing.
                if (target.extractSlow(outStream) != ExtractOperationResult.OK || !FileUtils.existsFile(result)) {
                    DeleteFileUtils.deleteFile(result);
                    toast(showToast, R.string.unzip_rom_failed);
                    result = null;
                }
            } else {
                toast(showToast, R.string.no_rom_in_zip);
                result = null;
            }
        } catch (Exception e) {
            // On an exception, any partly written output is removed. result may still be null here
            // if the failure came before the temp file was created.
            DeleteFileUtils.deleteFile(result);
            result = null;
            toast(showToast, R.string.parse_zip_failed);
        } finally {
            IOUtils.closeQuietly(inStream, outStream);
            // Runs on success and on failure alike: once extraction has been tried, the temp copy
            // of a document-backed archive is no longer needed.
            DeleteFileUtils.deleteFile(tempSourcePath);
        }
        if (result != null) {
            // The extracted file is passed as the temp path too, so the caller treats the ROM
            // itself as disposable.
            return new RomFileResult(result.getAbsolutePath(), sourcePath, result.getAbsolutePath());
        }
        return null;
    }

    private static void toast(boolean showToast, int toastId) {
        if (showToast) {
            ToastUtils.toast(toastId);
        }
    }
}
