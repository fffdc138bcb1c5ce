/*
 * Static helpers for the emulator's file handling. They cover a temp area for ROM copies, stream
 * copying and reading, zlib and zip packing and unpacking, BIOS detection, palette export, unique
 * file names, path comparison, and per-folder sort rules stored in a preference store. ROM copies
 * flow from copyRomFileToTemp through createTempFile(String) into copyFile(InputStream, File), and
 * folder copies recurse through copyDirFiles into copyFile(File, File). Zip output runs from a
 * public zipCompressDirectory overload into two private recursive helpers that share one
 * ZipOutputStream and build entry paths as they descend. The stream-based helpers catch their
 * exceptions and report failure through a null, false, empty or unchanged result instead of
 * throwing.
 */
package com.zalrolor.gba.emulator.utils;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import com.caltedex.tools.top.component.utils.AppContext;
import com.caltedex.tools.top.component.utils.IOUtils;
import com.caltedex.tools.top.component.utils.StringUtils;
import com.caltedex.tools.top.component.utils.file.DeleteFileUtils;
import com.zalrolor.gba.emulator.bean.PathCompareResult;
import com.zalrolor.gba.emulator.bean.SortRule;
import com.zalrolor.gba.emulator.bean.XFile;
import com.zalrolor.gba.emulator.settings.FilePathConfigs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.FileNameMap;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.UUID;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class FileUtils {

    /**
     * 8 KiB chunk size used by each buffered read/write loop in this class.
     */
    private final static int STREAM_BUFFER_SIZE = 1024 * 8;
    /**
     * Exact byte length isGbaBiosFile requires: 16384 = 16 * 1024, so a file one byte longer or
     * shorter is rejected before any content is read.
     */
    private final static int GBA_SIZE_BIOS = 16384;

    /**
     * Lowercase extensions without the dot, filled by an anonymous HashSet subclass; an extension
     * must be lowercased first, as getEndName and subFileEnd do, since "PNG" would not match.
     */
    public final static HashSet<String> IMAGE_FILE_FORMATS = new HashSet<String>() {
        {
            this.add("webp");
            this.add("bmp");

            this.add("jpg");
            this.add("jpeg");
            this.add("png");
        }
    };

    /**
     * Looks up by name only, so the file need not exist and its content is never inspected.
     */
    public static String getFileMimeType(@NonNull File file) {
        return FileUtils.getFileMimeType(file.getName());
    }

    public static String getFileMimeType(@NonNull String fileName) {
        String mime;

        // The JDK file-name map answers by extension and returns null for names it does not know,
        // so callers can get null back; the octet-stream fallback applies only when the lookup
        // throws.
        try {
            FileNameMap fileNameMap = URLConnection.getFileNameMap();
            mime = fileNameMap.getContentTypeFor(fileName);
        } catch (Exception e) {
            e.printStackTrace();
            mime = "application/octet-stream";
        }
        return mime;
    }

    public static Uri getFileUri(@NonNull File file) {
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(AppContext.getApplicationContext(), "com.zalrolor.gba.emulator.rom.FileProvider", file);
        } else {
            uri = Uri.fromFile(file);
        }
        return uri;
    }

    // 生成唯一随机的临时路径
    public static File createTempFile() {
        // Name is the current time in hex followed by the 32 hex digits of a random UUID with its
        // dashes removed, so two calls in the same millisecond still differ; nothing is created on
        // disk here.
        String fileName = Long.toHexString(System.currentTimeMillis()) + (UUID.randomUUID().toString().replace("-", ""));
        return new File(FilePathConfigs.ROM_FILE_TEMP_PATH, fileName);
    }

    public static File createTempDir() {
        // Reuses the unique path from createTempFile() and turns it into a directory; the mkdirs
        // result is not checked.
        File f = FileUtils.createTempFile();
        f.mkdirs();
        return f;
    }

    public static File createTempFile(String name) {
        // Builds a fresh unique directory under the ROM temp path and returns a child with the
        // given name, so the original name and extension are kept while separate copies cannot
        // collide; only the directory is created, not the file.
        String fileName = Long.toHexString(System.currentTimeMillis()) + (UUID.randomUUID().toString().replace("-", ""));

        File f = new File(FilePathConfigs.ROM_FILE_TEMP_PATH, fileName);
        if (!f.exists()) {
            f.mkdirs();
        }

        return new File(f, name);
    }

    public static File copyRomFileToTemp(@NonNull XFile f) {
        // The XFile's stream is handed to copyFile, which wraps it and closes the wrapper in its
        // finally block; copyFile returns nothing, so the returned File is the target path whether
        // or not the copy succeeded.
        File file = FileUtils.createTempFile(f.getName());
        FileUtils.copyFile(f.getInputStream(), file);
        return file;
    }

    public static void clearRomTempFile() {
        // Removes the whole tree that createTempFile, createTempDir and copyRomFileToTemp write
        // into, so any File they returned earlier no longer exists afterwards.
        DeleteFileUtils.deleteDirectory(FilePathConfigs.ROM_FILE_TEMP_PATH, true);
    }

    public static void copyFile(File src, File newFile) {
        // Nothing is copied when either argument is null or the source is missing; a directory as
        // source makes FileInputStream throw, which the catch below absorbs.
        if (src == null || newFile == null || src.exists() !=true) {
            return;
        }

        try {
            // The inner copy closes its output before returning, so the modification time set next
            // is not changed by a later buffered write and the copy keeps the source's timestamp.
            FileUtils.copyFile(new FileInputStream(src), newFile);

            // 时间同步
            newFile.setLastModified(src.lastModified());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void copyFile(InputStream in, String outFilepathString) {
        // A null or empty path is ignored; otherwise the path is wrapped in a File and the File
        // overload does the work.
        if (outFilepathString == null || outFilepathString.isEmpty()) {
            return;
        }
        File src = new File(outFilepathString);

        FileUtils.copyFile(in, src);
    }

    public static void copyFile(InputStream in, File src) {
        // A null stream or target returns at once without closing anything.
        if (in == null || src == null) {
            return;
        }

        BufferedInputStream inStream = null;
        BufferedOutputStream outStream = null;

        try {
            // An existing target is deleted first so the new content replaces it completely; when
            // it is absent its parent folders are created, since FileOutputStream does not create
            // missing directories.
            if (src.exists()) {
                src.delete();
            } else {
                FileUtils.mkParentDirsIf(src);
            }
            // The caller's stream is wrapped here and the wrapper is passed to closeQuietly in
            // finally, so the caller should not reuse the stream after this call.
            inStream = new BufferedInputStream(in);
            outStream = new BufferedOutputStream(new FileOutputStream(src));

            byte[] bb = new byte[FileUtils.STREAM_BUFFER_SIZE];
            int len = -1;
            // read returns -1 only at end of stream; each pass writes exactly len bytes, so a last
            // short read of, say, 100 bytes does not write the stale rest of the 8192-byte buffer.
            while ( (len = inStream.read(bb)) != -1) {
                outStream.write(bb, 0, len);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(inStream, outStream);
        }
    }

    public static String subFileEnd(@NonNull String s) {
        String subStr;
        // Uses the last dot: "game.tar.GZ" gives "gz", "rom" gives "", "rom." gives ""; unlike
        // getEndName it requires a non-null string.
        int index = s.lastIndexOf(".");
        if (index == -1) {
            subStr = "";
        } else {
            subStr = s.substring(index + 1).toLowerCase();
        }
        return subStr;
    }

    public static boolean existsFile(File file) {
        // A zero-length file counts as absent, so copyAssetFile treats an empty leftover as
        // something to replace; directories also give false.
        return file != null && file.exists() && file.isFile() && file.length() > 0;
    }

    public static boolean existsFile(String filepathString) {
        if (filepathString == null || filepathString.isEmpty()) {
            return false;
        }
        return FileUtils.existsFile(new File(filepathString));
    }

    public static boolean canRead(String filePathString) {
        if (filePathString == null || filePathString.isEmpty()) {
            return false;
        }

        File src = new File(filePathString);
        if (!src.exists()) {
            return false;
        }
        boolean isCanRead = false;
        // On API 26+ the NIO check is used, before that File.canRead; both run only after the
        // existence check, so a missing path is false at any API level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Path src_path = src.toPath();
            isCanRead = Files.isReadable(src_path);
        } else {
            isCanRead = src.canRead();
        }
        return isCanRead;
    }

    public static byte[] readFileBytes(File src) {
        // Null comes back for a null, missing or non-regular file, and also for an empty file, so
        // an empty file and an error look the same to callers.
        if (src ==null || src.exists() != true || src.isFile() != true) {
            return null;
        }

        FileInputStream in = null;
        ByteArrayOutputStream out = null;
        try {
            in = new FileInputStream(src);
            out = new ByteArrayOutputStream();
            byte[] bb = new byte[FileUtils.STREAM_BUFFER_SIZE];
            int len = -1;
            while((len = in.read(bb)) != -1) {
                out.write(bb, 0, len);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(in);
        }
        // out is still null only when the FileInputStream constructor threw; size 0 covers an
        // empty file. Both map to null.
        if (out == null || out.size() == 0) {
            return null;
        }
        return out.toByteArray();
    }

    public static byte[] readFileBytes(@NonNull Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        InputStream in = null;
        ByteArrayOutputStream out = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            if (in == null) {
                return null;
            }
            out = new ByteArrayOutputStream();
            byte[] bb = new byte[FileUtils.STREAM_BUFFER_SIZE];
            int len = -1;
            while((len = in.read(bb)) != -1) {
                out.write(bb, 0, len);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(in);
        }
        // As in the File overload, an empty stream and a failure before any byte both yield null.
        if (out == null || out.size() == 0) {
            return null;
        }
        return out.toByteArray();
    }

    /**
     * 将项目内Assets目录的文件拷贝到某个地点
     *
     */
    public static void copyAssetFile(Context context, @NonNull String assetsFileNamePath, @NonNull File toFile) {
        // Default keeps an existing non-empty target, so the asset is copied only once.
        copyAssetFile(context, assetsFileNamePath, toFile, false);
    }
    public static void copyAssetFile(Context context, @NonNull String assetsFileNamePath,
                                     @NonNull File toFile, boolean isForceUpdate) {
        // Copying is skipped only when not forced and the target already has content; an empty or
        // missing target is copied again.
        if (!isForceUpdate && existsFile(toFile)) {
            return;
        }
        try {
            if (toFile.exists()) {
                toFile.delete();
            } else {
                File parent = toFile.getParentFile();
                if (parent != null && !parent.exists()) {
                    parent.mkdirs();
                }
            }

            // The asset stream goes to copyFile, which closes its wrapper; an unknown asset path
            // makes open throw, caught below, after any old target has already been deleted.
            InputStream in = context.getAssets().open(assetsFileNamePath);
            FileUtils.copyFile(in, toFile);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static byte[] readAssetFileBytes(Context context, @NonNull String assetsFileNamePath) {
        // Unlike readFileBytes this never returns null: a missing asset gives an empty array,
        // because readAssetFileByteStream returns an empty stream on failure.
        ByteArrayOutputStream out = FileUtils.readAssetFileByteStream(context, assetsFileNamePath);
        return out.toByteArray();
    }

    public static ByteArrayOutputStream readAssetFileByteStream(Context context, @NonNull String assetsFileNamePath) {
        // The returned stream is never null; on failure it holds whatever was read before the
        // exception, possibly nothing.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = null;
        try {
            in = context.getAssets().open(assetsFileNamePath);

            byte[] b = new byte[FileUtils.STREAM_BUFFER_SIZE];
            int len = -1;
            while ( (len = in.read(b)) != -1) {
                out.write(b, 0, len);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(in);
        }
        return out;
    }

    /**
     * 删除文件
     */
    public static boolean deleteIf(File src) {
        // Null is false, a file that is already gone counts as success, otherwise the File.delete
        // result; File.delete does not remove a non-empty directory.
        if (src == null) {
            return false;
        }
        if (src.exists() != true) {
            // 删除本来就已不存在
            return true;
        }
        return src.delete();
    }

    public static boolean mkParentDirsIf(File src) {
        // True when the parent already exists or was just created; false for null, for a path with
        // no parent part such as "a.txt", or when mkdirs fails.
        if (src == null) {
            return false;
        }
        File parent = src.getParentFile();
        if (parent == null) {
            return false;
        }
        if (parent.exists()) {
            return true;
        }
        return parent.mkdirs();
    }

    public static boolean saveFile(@NonNull File src, @NonNull byte[] contents) {
        // Parent folders are created first; an existing file that cannot be deleted aborts with
        // false before any write, and the whole array is then written in one call.
        FileUtils.mkParentDirsIf(src);
        boolean isSuccess = false;

        if (src.exists()) {
            if (!src.delete()) {
                return false;
            }
        }

        FileOutputStream out = null;
        try {
            out = new FileOutputStream(src);
            out.write(contents);
            isSuccess = true;
        } catch (Exception e) {
            e.printStackTrace();
            isSuccess = false;
        } finally {
            IOUtils.closeQuietly(out);
        }
        return isSuccess;
    }

    public static boolean saveFile(@NonNull File src, @NonNull InputStream in) {
        // Same flow as the byte[] overload but in 8 KiB chunks; only the output stream is closed
        // here, so the caller keeps ownership of in and must close it.
        FileUtils.mkParentDirsIf(src);
        boolean isSuccess = false;

        if (src.exists()) {
            if (!src.delete()) {
                return false;
            }
        }

        FileOutputStream out = null;
        try {
            out = new FileOutputStream(src);
            byte[] bb = new byte[FileUtils.STREAM_BUFFER_SIZE];
            int len = -1;
            while ( (len = in.read(bb)) != -1) {
                out.write(bb, 0, len);
            }

            isSuccess = true;
        } catch (Exception e) {
            e.printStackTrace();
            isSuccess = false;
        } finally {
            IOUtils.closeQuietly(out);
        }
        return isSuccess;
    }

    public static boolean exportActPalette(@NonNull File src, @NonNull int[] pRGB) {
        FileUtils.mkParentDirsIf(src);
        boolean isSuccess = false;

        if (src.exists()) {
            if (!src.delete()) {
                return false;
            }
        }

        FileOutputStream out = null;
        try {
            out = new FileOutputStream(src);
            int n = 0;

            // One red, green, blue byte triple per colour, taken from the packed int through the
            // Color helpers; alpha is dropped.
            for (int rgb: pRGB) {
                out.write(Color.red(rgb));
                out.write(Color.green(rgb));
                out.write(Color.blue(rgb));

                n++;
            }

            // Shorter palettes are padded to 256 triples (768 bytes), then get the count and two
            // 0xFF bytes, 772 bytes in all. Example: 16 colours give 48 data bytes and 240 zero
            // triples. With 256 or more entries only the triples are written.
            if (n < 256) {
                // 补空余的
                for (; n < 256; n++) {
                    out.write(0);
                    out.write(0);
                    out.write(0);
                }

                // 添加数量
                out.write(pRGB.length >> 8);
                // OutputStream.write(int) keeps only the low 8 bits, so the shift above yields the
                // high byte and this mask the low byte: 16 gives 0x00 then 0x10.
                out.write(pRGB.length & 0xFF);

                // 末尾写入2个0xFF字节
                out.write(0xFF);
                out.write(0xFF);
            }

            isSuccess = true;
        } catch (Exception e) {
            e.printStackTrace();
            isSuccess = false;
        } finally {
            IOUtils.closeQuietly(out);
        }
        return isSuccess;
    }

    public static byte[] zlibDecompress(byte[] src) {
        // Null or empty input gives null, and so does data that is not a valid zlib stream, since
        // the inflater throws and the catch resets out.
        if (src == null || src.length == 0) {
            return null;
        }

        byte[] out = null;
        ByteArrayInputStream bais = null;
        InflaterInputStream is = null;
        ByteArrayOutputStream bao = null;
        try {
            bais = new ByteArrayInputStream(src);
            is = new InflaterInputStream(bais);
            bao = new ByteArrayOutputStream();
            byte[] bb = new byte[FileUtils.STREAM_BUFFER_SIZE]; // 缓冲区大小
            int x;
            while ((x = is.read(bb)) != -1) {
                bao.write(bb, 0, x);
            }
            out = bao.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            out = null;
        } finally {
            IOUtils.closeQuietly(bao, is, bais);
        }
        return out;
    }

    public static byte[] zlibCompress(byte[] src) {
        // For non-null input the caller always gets an array back: the compressed bytes, or src
        // itself when compression throws or yields nothing. A null src makes write throw and null
        // comes back.
        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        DeflaterOutputStream dos = null;
        try {
            dos = new DeflaterOutputStream(bao);
            dos.write(src);
            // finish pushes the remaining compressed data and the zlib trailer into bao, so the
            // size check below sees the complete stream.
            dos.finish();
        } catch (Exception e) {
            e.printStackTrace();
            return src;
        } finally {
            IOUtils.closeQuietly(dos);
        }
        return bao.size() != 0 ? bao.toByteArray(): src;
    }

    public static String readTextFile(File src) {
        // Missing or non-regular files give "" rather than null. Each line is followed by "\n", so
        // "a\r\nb" becomes "a\nb\n" and a file without a final newline gains one.
        if (src == null || src.exists() != true || src.isFile() != true) {
            return "";
        }

        BufferedReader br = null;
        FileReader fr = null;
        StringBuilder sb = new StringBuilder();
        try {
            // FileReader decodes with the platform default charset, while writeTextFile encodes
            // UTF-8.
            fr = new FileReader(src);
            br = new BufferedReader(fr);
            String s = null;

            while ((s = br.readLine()) != null) {
                sb.append(s);
                sb.append("\n");
            }

        } catch (Exception e) {

        } finally {
            IOUtils.closeQuietly(br, fr);
        }
        return sb.toString();
    }

    public static void writeTextFile(File src, String text) {
        // Text is written as UTF-8 and null becomes an empty file; an existing file that cannot be
        // deleted is left as it was and the call returns without any signal.
        FileUtils.mkParentDirsIf(src);
        if (text == null) {
            text = "";
        }

        try {
            if (src.exists() && !src.delete()){
                return;
            }

            FileOutputStream fos = new FileOutputStream(src);
            try {
                fos.write(text.getBytes(StandardCharsets.UTF_8));
                fos.close();
            } catch (IOException e) {

            }
        } catch (Exception e) {

        }
    }

    public static boolean deleteDirectory(File dir) {
        // Removes the contents depth first and then the folder. The result ORs every deletion, so
        // it is true when at least one entry or the folder itself was removed, not only when all
        // were; an empty folder gives just the result of deleting it.
        if (dir == null || dir.exists() != true || dir.isDirectory() != true) {
            return false;
        }
        File[] files = dir.listFiles();
        if (files == null) {
            return false;
        }
        boolean isDelSuccess = false;
        for (File f: files) {
            if (f.isDirectory()) {
                isDelSuccess |= FileUtils.deleteDirectory(f);
            } else {
                isDelSuccess |= f.delete();
            }
        }
        // The non-short-circuit | means the folder delete is attempted whatever the children
        // returned.
        isDelSuccess = dir.delete() | isDelSuccess;

        return isDelSuccess;
    }

    public static boolean deleteFile(String filepathString) {
        if (filepathString == null || filepathString.isEmpty()) {
            return false;
        }
        return FileUtils.deleteFile(new File(filepathString));
    }

    public static boolean deleteFile(File file) {
        // Only regular files are deleted; a folder or missing path gives false, unlike deleteIf,
        // which treats a missing path as success.
        if (file == null || file.exists() != true || file.isFile() != true) {
            return false;
        }
        return file.delete();
    }

    public static void createNomediaFile(File dir) {
        // An empty ".nomedia" file tells the Android media scanner to skip the folder's media; an
        // existing marker is left alone.
        if (dir == null || dir.exists() != true || dir.isDirectory() != true) {
            return;
        }
        File src = new File(dir, ".nomedia");
        if (src.exists()) {
            return;
        }

        try {
            src.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void removeNomediaFile(File dir) {
        if (dir == null || dir.exists() != true || dir.isDirectory() != true) {
            return;
        }
        File src = new File(dir, ".nomedia");
        // Deletes the marker only when it is a regular file, so a folder with that name stays in
        // place.
        if (src.exists() == true && src.isFile() == true) {
            src.delete();
        }
    }

    /**
     * 获取文件的小写扩展名
     */
    public static String getEndName(String name) {
        // Null-safe twin of subFileEnd: null or "" give "", and "Save.SAV" gives "sav".
        if (name == null || name.isEmpty()) {
            return "";
        }
        int index = name.lastIndexOf(".");
        String subStr = null;
        if (index == -1) {
            subStr = "";
        } else {
            subStr = name.substring(index + 1).toLowerCase();
        }
        return subStr;
    }

    /**
     * Lowercase extensions without the dot, comparable with getEndName output; "bin", "gba",
     * "zip", "7z" and "rar" are in both the ROM and BIOS lists, so an extension alone cannot tell
     * the two apart.
     */
    public static final String[] GBA_ROM_FORMATS = { "gba", "bin", "zip", "7z", "rar" };
    public static final String[] PATCH_FILE_FORMATS = { "ips", "ups" };
    public static final String[] GBA_BIOS_FORMATS = { "bin", "bios", "gba", "zip", "7z", "rar" };
    /**
     * 判断文件是否为GBA模拟器的BIOS文件
     * @param src
     */
    public static boolean isGbaBiosFile(File src) {
        // Checks run in order: existing regular file, exact size, then the first 28 bytes.
        if (src == null || src.exists() !=true || src.isFile() != true) {
            return false;
        }
        // 必须16KB文件
        if (src.length() != FileUtils.GBA_SIZE_BIOS) {
            return false;
        }

        // 前7个4字节指令中, 第4字节必须为0xEA, 第3字节必须为0
        FileInputStream fis = null;
        byte[] bb = new byte[28];
        try {
            fis = new FileInputStream(src);
            // Only the first 28 bytes, seven 4-byte words, are used by the check below.
            fis.read(bb);
        } catch (Exception e) {
            bb = null;
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(fis);
        }

        if (bb == null) {
            return false;
        }

        // Word i starts at offset i * 4: i = 0 tests bytes 3 and 2, i = 6 tests bytes 27 and 26,
        // the last in the buffer; any mismatch rejects the file at once.
        for (int i = 0; i < 7; i++) {
            if (bb[i * 4 + 3] != (byte) 0xEA) {
                return false;
            }
            if (bb[i * 4 + 2] != (byte) 0x0) {
                return false;
            }
        }
        return true;
    }

    /**
     * 寻找一个可用的文件名, 若父级目录存在同名文件, 则在文件名后追加计数。
     */
    public static File genUniqueFile(@NonNull File src) {
        // A path with no parent part, or a parent that cannot be listed, comes back unchanged, as
        // does a name not yet taken in that folder.
        File parent = src.getParentFile();
        if (parent == null) {
            return src;
        }

        File[] files = parent.listFiles();
        if (files == null) {
            return src;
        }

        // Holds every entry name in the parent, files and folders alike, so a folder with the same
        // name also counts as taken.
        HashSet<String> names = new HashSet<>();
        for (File f: files) {
            names.add(f.getName());
        }
        if (names.contains(src.getName()) != true) {
            return src;
        }

        // 父级目录存在同名文件, 执行递增计数模式
        String name = src.getName();
        // The counter goes after the whole name, extension included: a taken "a.gba" becomes
        // "a.gba1", or a higher number if such names already exist.
        return new File(parent, FileUtils.genUniqueName(name, names));
    }

    /**
     * 找出可用的带名带计数值的文件名
     */
    public static String genUniqueName(@NonNull String name, @NonNull HashSet<String> exists) {
        // A free name is returned as is; otherwise each existing name is scanned for a numeric
        // tail after the base name, and the largest plus one is appended.
        if (exists.contains(name) != true) {
            return name;
        }

        // 有重复项, 从已有的参考列表里, 详细比对参照, 计算计数最大值
        int max = 0;
        for (String str: exists) {
            // 删掉文件名中与参照字符串重合的部分
            String tail = StringUtils.deleteHeadString(str, name);
            if (tail.isEmpty() == true || tail.length() == str.length()) {
                // 不是重复的文件, 或已是重复文件但没有适合的计数成为标识, 此时尾部是无字符
                continue;
            }
            // Example: base "save" with "save", "save1", "save 3" and "saveX" taken; if head
            // removal leaves "", "1", " 3" and "X", trim turns " 3" into 3, "X" fails to parse,
            // max ends at 3 and "save4" is returned.
            try {
                int n = Integer.parseInt(tail.trim());
                if (n > max) {
                    max = n;
                }
            } catch (NumberFormatException e) {
                // 频率有重合值, 但尾部不是有效的计数值字符, 这些都按照非重复文件处理
                continue;
            }
        }

        // 原文件名追加最大计数值+1
        max += 1;
        // Since max starts at 0, a name taken only by itself gets suffix 1: "save" becomes
        // "save1".
        return name + max;
    }

    /**
     * 提取父级路径
     * @param childPath
     * @return 目前只能处理含分割符/的字符串
     */
    public static String splitParentPath(@NonNull String childPath) {
        // Splits at the last "/" only: "roms/gba/a.gba" gives "roms/gba", "/a" gives "", and a
        // string without "/" comes back whole.
        int index = childPath.lastIndexOf("/");
        if (index == -1) {
            return childPath;
        }
        return childPath.substring(0, index);
    }

    public static PathCompareResult isChildPathOrOwn(String parentPath, String childPath) {
        // Null or empty input is never equal or a child; the test works on raw strings with no
        // canonicalisation, so ".." parts and symlinks are not resolved and case matters.
        if (TextUtils.isEmpty(parentPath) || TextUtils.isEmpty(childPath)) {
            return PathCompareResult.NOT_EQUAL;
        }
        String target = FileUtils.removePathLastSeparator(parentPath);
        String target2 = FileUtils.removePathLastSeparator(childPath);
        // Examples: "/sd/roms/" vs "/sd/roms" is EQUAL, "/sd/roms" vs "/sd/roms/gba" is CHILD, and
        // "/sd/roms" vs "/sd/roms2" is NOT_EQUAL because the prefix includes the separator.
        if (target.equals(target2)) {
            return PathCompareResult.EQUAL;
        }
        // This is a string prefix test up to a separator after one trailing separator is removed
        // from each side.
        if (target2.startsWith(target + File.separator)) {
            return PathCompareResult.CHILD;
        }
        return PathCompareResult.NOT_EQUAL;
    }

    public static boolean equalsFilePath(String firstPath, String secondPath) {
        // Same normalisation as isChildPathOrOwn: only one trailing separator is ignored, so
        // "/a/b/" equals "/a/b" but "/a//b" does not.
        if (TextUtils.isEmpty(firstPath) || TextUtils.isEmpty(secondPath)) {
            return false;
        }
        String target = FileUtils.removePathLastSeparator(firstPath);
        String target2 = FileUtils.removePathLastSeparator(secondPath);
        return target.equals(target2);
    }

    /**
     * 移除路径尾部的分隔符
     */
    public static String removePathLastSeparator(String filePath) {
        // Strips at most one trailing separator: "/a/" gives "/a", "/a//" gives "/a/", "/" gives
        // ""; null and "" are returned unchanged.
        if (TextUtils.isEmpty(filePath)) {
            return filePath;
        }

        if (filePath.length() > 0 && filePath.charAt(filePath.length() - 1) == File.separatorChar) {
            return filePath.substring(0, filePath.length() - 1);
        }

        return filePath;
    }

    public static boolean hasOwnFileSortRule(String filepath) {
        // Sort rules live in the "FileSortRule" store keyed by folder path; a non-empty stored
        // string means the folder has its own rule instead of the global one.
        return TextUtils.isEmpty(SpUtils.getInstance("FileSortRule").getString(filepath)) != true;
    }

    /**
     * 获取ROM文件夹的排序方案数据
     */
    public static SortRule getFileSortRule(@NonNull String romDirFilepath) {
        // Values have the form "<ruleId>_<reverse>", so "3_true" parses to rule 3, reversed. A
        // folder without its own entry falls back to the "GlobalSortRule___" entry, default
        // "0_false", and the result is marked global.
        SpUtils sp = SpUtils.getInstance("FileSortRule");
        String value = sp.getString(romDirFilepath);
        boolean isGlobal = false;

        if (TextUtils.isEmpty(value)) {
            // 使用全局共享方案
            value = sp.getString("GlobalSortRule___", "0_false");
            isGlobal = true;
        }
        // The stored string must split into at least two parts with a numeric first part;
        // otherwise parseInt or the array access throws, and nothing here catches it.
        String[] arr = value.split("_");
        int ruleId = Integer.parseInt(arr[0]);
        boolean isReverse = Boolean.parseBoolean(arr[1]);

        return new SortRule(romDirFilepath, ruleId, isGlobal, isReverse);
    }

    public static void removeFileSortRule(String romDirFilepath) {
        // Removing a folder's entry makes getFileSortRule fall back to the global rule for that
        // folder.
        SpUtils sp = SpUtils.getInstance("FileSortRule");
        sp.remove(romDirFilepath).apply();
    }

    public static void saveFileSortRule(@NonNull SortRule rule) {
        SpUtils sp = SpUtils.getInstance("FileSortRule");

        // 存入排序字符串 [代号_是否逆序]
        String value = rule.ruleId + "_" + rule.isReverse;
        // A global rule also clears the folder's own entry, because getFileSortRule checks the
        // folder key first and would otherwise keep returning the old per-folder value.
        if (rule.isGlobal) {
            // 使用全局共享方案
            sp.remove(rule.path);
            sp.putString("GlobalSortRule___", value);
        } else {
            sp.putString(rule.path, value);
        }
        sp.apply();
    }

    public static boolean isInternalFile(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return false;
        }
        // Containment, not a prefix test: any path that includes the DATA_PATH string anywhere
        // counts as internal.
        return filePath.contains(FilePathConfigs.DATA_PATH);
    }

    /**
     * 将内部存档目录的文件复制到新的存档目录, 只执行1次。
     */
    public static void moveSaveSlotFile() {
        // 检查标记, 若存在, 证明已执行迁移, 停止
        if (SpUtils.getInstance().getBoolean("is_moved_save_slot_file", false)) {
            return;
        }
        // The flag is stored before copying, so the migration runs at most once even if the copy
        // below is interrupted or partly fails.
        SpUtils.getInstance().setBoolean("is_moved_save_slot_file", true);

        // Copies the internal work tree into WORK_DIR_PATH; same-named files already there are
        // replaced and the source files stay in place.
        FileUtils.copyDirFiles(new File(FilePathConfigs.WORK_DIR_PATH_INTERNAL), new File(FilePathConfigs.WORK_DIR_PATH));
    }

    /**
     * 遍历目录, 复制文件到另1个目录
     * @param src 文件所在目录
     * @param newDir 外来到达目录
     */
    public static void copyDirFiles(File src, File newDir) {
        // A missing or non-folder source, or a target that is an existing file, stops before
        // anything is created.
        if (src == null || src.exists() != true || src.isDirectory() != true) {
            return;
        }

        if (newDir == null || newDir.isFile()) {
            return;
        }
        if (newDir.exists() != true) {
            newDir.mkdirs();
        }

        File[] files = src.listFiles();
        if (files == null) {
            return;
        }

        // Subfolders recurse into a matching target subfolder; each file goes through
        // copyFile(File, File), which overwrites an existing target and keeps the source's
        // modification time.
        for (File e: files) {
            // 递归检查
            if (e.isDirectory()) {
                FileUtils.copyDirFiles(e, new File(newDir, e.getName()));
            } else {
                FileUtils.copyFile(e, new File(newDir, e.getName()));
            }
        }
    }

    /**
     * 压缩文档, 方法采用了递归方法, 将所有子目录和文件都压缩。
     * 源文档不变, 所有数据被写入压缩文档中。
     * @param rootDir 必须是目录
     */
    public static void zipCompressDirectory(File rootDir, File zipFile) {
        // Default mode: the root folder's own name is left out of entry paths and no filter
        // applies, so "root/a/b.sav" is stored as "a/b.sav".
        FileUtils.zipCompressDirectory(rootDir, null, zipFile, false);
    }
    public static void zipCompressDirectory(File rootDir, HashSet<File> filterSet, File zipFile) {
        FileUtils.zipCompressDirectory(rootDir, filterSet, zipFile, false);
    }
    public static void zipCompressDirectory(File rootDir, HashSet<File> filterSet, File zipFile, boolean isRootRealNode) {
        // After the existence check the zip file is created or overwritten, even when nothing
        // qualifies for the archive; rootDir and zipFile must not be null.
        if (rootDir.exists() != true) {
            return;
        }

        FileOutputStream fos = null;
        ZipOutputStream zos = null;
        try {
            fos = new FileOutputStream(zipFile);
            zos = new ZipOutputStream(fos);

            if (isRootRealNode) {
                // In this mode filterSet is not passed on, so every file under the root is
                // archived under a "<rootName>/" prefix.
                FileUtils._zipCompressDirectory(rootDir, null, zos, "");
            } else {
                File[] fileList1 = rootDir.listFiles();
                if (fileList1 != null) {
                    for (File childFile: fileList1) {
                        // A non-empty filter lists the File objects to include; File.equals
                        // compares path strings, so entries must use the same paths listFiles
                        // returns. A filtered-out folder is skipped with all its contents, and
                        // inside included folders each child must also be in the set.
                        if (filterSet != null && !filterSet.isEmpty() && filterSet.contains(childFile) != true) {
                            // 开启了指定列表压缩模式, 但当前文件不在列表, 不纳入压缩范围
                            continue;
                        }
                        if (childFile.isDirectory()) {
                            // 压缩文档不开启根目录的根节点
                            FileUtils._zipCompressDirectory(childFile, filterSet, zos, "");
                        } else {
                            FileUtils._zipCompressFile(childFile, zos, "");
                        }
                    }
                }
            }
            // Closing the ZipOutputStream writes the archive's central directory, which the file
            // needs to open as a zip; the finally block then closes again quietly.
            zos.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(zos, fos);
        }
    }

    /**
     * 目录树多级被遍历, <br/>
     * 则压缩包内的文件目录记录必须包括完整的路径树。
     * @param dir 必须是目录
     */
    private static void _zipCompressDirectory(File dir, HashSet<File> filterSet, ZipOutputStream zos, String path) {
        if (dir.exists() != true) {
            return;
        }

        File[] fileList = dir.listFiles();
        // 记录当前被迭代的目录路径
        path += dir.getName() + "/";

        if (fileList != null) {
            for (File childFile: fileList) {
                if (filterSet != null && !filterSet.isEmpty() && filterSet.contains(childFile) != true) {
                    // 开启了指定列表压缩模式, 但当前文件不在列表, 不纳入压缩范围
                    continue;
                }
                if (childFile.isDirectory()) {
                    FileUtils._zipCompressDirectory(childFile, filterSet, zos, path);
                } else {
                    FileUtils._zipCompressFile(childFile, zos, path);
                }
            }
        }
    }

    /**
     * 通过输出压缩文档流, 将文件数据存入流内的文件档节点内。
     * @param zos 实际指向ZipOutputStream类型的实例
     * @param path 在压缩档里的路径
     */
    private static void _zipCompressFile(File file, ZipOutputStream zos, String path) {
        // The entry name is path plus file name and keeps the file's modification time; zip entry
        // names use "/" on any platform, which is why the folder helper appends "/".
        if (file.exists() != true) {
            return;
        }

        BufferedInputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(file));
            ZipEntry e = new ZipEntry(path + file.getName());
            e.setTime(file.lastModified());

            //准备写入新的文档档记录
            zos.putNextEntry(e);

            byte[] bb = new byte[FileUtils.STREAM_BUFFER_SIZE];
            int len = -1;
            while ( (len = in.read(bb)) != -1) {
                zos.write(bb, 0, len);
            }
            in.close();
        } catch (Exception exc) {
            exc.printStackTrace();
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    /**
     * 将压缩档的文件数据写到目录树中, 有多少文件数据, 就写出多少个文件
     */
    public static void zipDecompression(File zipPath, File rootDir) {
        // A target that is an existing file aborts the extraction; a missing one is created with
        // its parents.
        if (rootDir.exists()) {
            if (rootDir.isFile()) {
                return;
            }
        } else {
            rootDir.mkdirs();
        }

        ZipFile zf = null;
        try {
            zf = new ZipFile(zipPath);
            // The canonical root path is computed once so each entry's resolved path can be
            // compared against it.
            String rootPath = rootDir.getCanonicalPath();
            Enumeration<? extends ZipEntry> en = zf.entries();
            while (en.hasMoreElements()) {
                ZipEntry entry = en.nextElement();
                String entryName = entry.getName();

                File entryFile = new File(rootDir, entryName);
                // Entries whose resolved path would fall outside rootDir, such as "../x.sav", are
                // skipped instead of written.
                if (!FileUtils.isInsideDir(rootPath, entryFile)) {
                    continue;
                }

                // Directory entries only create folders; file entries also create their parents,
                // since an archive need not list a folder entry before the files in it.
                if (entry.isDirectory()) {
                    if (entryFile.exists() != true) {
                        entryFile.mkdirs();
                    }
                } else {
                    File parentDir = entryFile.getParentFile();
                    if (parentDir != null && parentDir.exists() != true) {
                        parentDir.mkdirs();
                    }
                    // try-with-resources flushes and closes both streams for each entry before the
                    // timestamp is set below, so the final flush does not overwrite the new time.
                    try (BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(entryFile));
                         BufferedInputStream in = new BufferedInputStream(zf.getInputStream(entry))) {
                        byte[] bb = new byte[FileUtils.STREAM_BUFFER_SIZE];

                        int n = -1;
                        // 从小文件流读到大文件流
                        while ( (n = in.read(bb)) != -1) {
                            out.write(bb, 0, n);
                        }
                    }
                    long time = entry.getTime();

                    // getTime gives -1 when the entry has no time, so only positive values are
                    // applied.
                    if (time > 0) {
                        entryFile.setLastModified(time);
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(zf);
        }
    }

    /**
     * Example: with root "/data/saves", an entry resolving to "/data/saves/a.sav" passes, while
     * "/data/savesX/a" fails because the prefix includes the trailing separator; the root itself
     * passes through the equals case.
     */
    private static boolean isInsideDir(String canonicalDirPath, File file) throws IOException {
        String path = file.getCanonicalPath();
        String prefix = canonicalDirPath.endsWith(File.separator) ? canonicalDirPath : canonicalDirPath + File.separator;
        return path.equals(canonicalDirPath) || path.startsWith(prefix);
    }

}
