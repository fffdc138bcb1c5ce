/*
 * Stores each emulator save state as a PNG file whose image is the game screenshot, with the
 * compressed state and extra metadata carried in custom chunks named gbAs and gbAx; it also finds,
 * loads and writes battery save files. Slot files sit in one local save directory, named as the
 * game id plus ".ss" plus the slot number. saveGameState feeds savePng, and the loaders reopen the
 * same PNG through PngReader either to pull chunks back out or to decode it as a bitmap. Each
 * local write ends by asking the sync helper to upload, which happens only when sync is enabled
 * and a remote is configured.
 */
package com.zalrolor.gba.emulator.utils;

import android.graphics.Bitmap;

import ar.com.hjg.pngj.ImageInfo;
import ar.com.hjg.pngj.ImageLineByte;
import ar.com.hjg.pngj.PngReader;
import ar.com.hjg.pngj.PngWriter;
import ar.com.hjg.pngj.chunks.ChunkRaw;
import ar.com.hjg.pngj.chunks.PngChunk;

import com.caltedex.tools.top.component.utils.AppContext;
import com.zalrolor.gba.emulator.bean.SaveSlot;
import com.zalrolor.gba.emulator.settings.AppSettings;
import com.zalrolor.gba.emulator.settings.FilePathConfigs;
import com.zalrolor.gba.emulator.webdav.SardineHolder;
import com.swordfish.libretrodroid.CoreInfo;
import com.swordfish.libretrodroid.ScreenshotInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 所有字节数组使用zlibCompress法压缩
 * <p>
 * <p>
 * <b>自定义 PNG chunk</b><br>
 * {@link gbAsChunk} 游戏存档数据，自定义的 PNG chunk，名字为 gbAs。<br>
 * <br>
 * {@link gbAxChunk} 附加信息，名字为 gbAx：U32LE 类型 + U32LE 原始长度 + 压缩后的数据<br>
 * <br>
 * {@link #EXTDATA_META_TIME}<br>
 * compress(U64LE(System.currentTimeMillis() * 1000))<br>
 * <br>
 * {@link #EXTDATA_META_CREATOR}<br>
 * compress({@link CoreInfo#getName()} + " " + {@link CoreInfo#getVersion()})<br>
 * 模拟器信息<br>
 */
public class SaveSlotUtils {

    /**
     * Type tags written into the first four bytes of each gbAx chunk; loadGbAx picks a chunk by
     * matching these values.
     */
    private static final int EXTDATA_META_TIME = 0x101;
    private static final int EXTDATA_META_CREATOR = 0x102;

    /**
     * Resolved once when the class loads, so every path built below shares the directory known at
     * that moment.
     */
    private static final String LOAD_LOCAL_SAVE_DIR = FilePathConfigs.getSaveDirectory().getAbsolutePath();

    /**
     * 从本地存档目录加载存档
     */
    public static SaveSlot loadLocalSaveSlot(String gameId, int saveSlot) {
        // Slot 3 of game "abc" maps to abc.ss3 in the local save directory; null means there is no
        // such file.
        File file = new File(LOAD_LOCAL_SAVE_DIR, gameId + ".ss" + saveSlot);
        if (FileUtils.existsFile(file)) {
            return new SaveSlot(saveSlot, file);
        }
        return null;
    }

    /**
     * 从本地存档目录加载 0-10 号存档
     */
    public static List<SaveSlot> loadLocalSaveSlots(String gameId) {
        List<SaveSlot> list = new ArrayList<>();
        // The bound is inclusive, so up to eleven files, slot 0 through slot 10, are probed;
        // missing slots are simply left out of the list.
        for (int x = 0; x <= 10; x++) {
            File file = new File(LOAD_LOCAL_SAVE_DIR, gameId + ".ss" + x);
            if (FileUtils.existsFile(file)) {
                list.add(new SaveSlot(x, file));
            }
        }
        return list;
    }

    /**
     * gbAs / gbAx
     */
    public static boolean saveGameState(String gameId, int saveSlot, ScreenshotInfo screenshotInfo, byte[] saveState) {
        final byte[] rgb565Pixels = screenshotInfo.getPixels();
        // Without pixels or a state, nothing is written and false is returned; the check calls
        // getPixels, so screenshotInfo must be non-null.
        if (rgb565Pixels.length == 0 || saveState == null || saveState.length == 0) {
            return false;
        }
        File file = new File(LOAD_LOCAL_SAVE_DIR, gameId + ".ss" + saveSlot);
        // Errors thrown while writing are not caught here and reach the caller, so true is
        // returned only after savePng completes.
        savePng(file, screenshotInfo, saveState);
        // The upload is requested only after savePng has closed the file, so the synced file holds
        // the new state.
        uploadSaveSlot(gameId);
        return true;
    }

    /**
     * 读取游戏存档数据
     */
    public static byte[] loadGameStateBytes(File file) {
        if (!FileUtils.existsFile(file)) {
            return null;
        }
        // Yields the decompressed state, or null when the file has no gbAs chunk or reading fails.
        return loadGbAs(file);
    }

    public static long loadMetaTime(File file) {
        if (!FileUtils.existsFile(file)) {
            return 0L;
        }
        // loadGbAx yields "" rather than a Long when the chunk is missing or unreadable, so the
        // file's modification time becomes the fallback.
        Object obj = loadGbAx(file, EXTDATA_META_TIME);
        return obj instanceof Long ? (long) obj : file.lastModified();
    }

    public static Bitmap loadGameScreenshot(File file) {
        if (!FileUtils.existsFile(file)) {
            return null;
        }
        // The save file is itself an ordinary PNG of the screenshot, so it decodes directly as a
        // bitmap.
        return BitmapUtils.decodeFile(file);
    }

    /**
     * Custom chunk whose whole payload is the zlib-compressed save state; compression happens once
     * in the constructor, and createRawChunk only copies the stored bytes.
     */
    private static final class gbAsChunk extends PngChunk {

        static final String ID = "gbAs";
        byte[] data;

        public gbAsChunk(ImageInfo imgInfo, byte[] saveState) {
            super(ID, imgInfo);
            this.data = FileUtils.zlibCompress(saveState);
        }

        @Override
        public ChunkRaw createRawChunk() {
            // Passing true makes createEmptyChunk allocate a data buffer of the given length,
            // which is then filled from the compressed bytes.
            ChunkRaw c = createEmptyChunk(this.data == null ? 0 : this.data.length, true);
            if (this.data != null && this.data.length > 0) {
                System.arraycopy(this.data, 0, c.data, 0, this.data.length);
            }
            return c;
        }

        /**
         * Left empty because reading never parses these chunks; the loaders take getRaw().data
         * directly.
         */
        @Override
        protected void parseFromRaw(ChunkRaw c) {
        }

        @Override
        public ChunkOrderingConstraint getOrderingConstraint() {
            return ChunkOrderingConstraint.NONE;
        }

        /**
         * Multiple chunks are allowed and no ordering is imposed; loadGbAs only reads the first
         * gbAs chunk it finds.
         */
        @Override
        protected boolean allowsMultiple() {
            return true;
        }
    }

    /**
     * Each gbAx holds one typed value, and several can sit in one file, told apart by the type in
     * their first four bytes.
     */
    private static final class gbAxChunk extends PngChunk {

        static final String ID = "gbAx";
        byte[] data;

        public gbAxChunk(ImageInfo imgInfo, int type, byte[] value) {
            super(ID, imgInfo);
            byte[] data = FileUtils.zlibCompress(value);
            this.data = new byte[data.length + 8];
            ByteUtils.writeU32LE(this.data, 0, type);
            // The stored length is that of the uncompressed value, for example 8 for the time
            // field; the reader decompresses everything after offset 8 without consulting it.
            ByteUtils.writeU32LE(this.data, 4, value.length);
            System.arraycopy(data, 0, this.data, 8, data.length);
        }

        @Override
        public ChunkRaw createRawChunk() {
            ChunkRaw c = createEmptyChunk(this.data == null ? 0 : this.data.length, true);
            if (this.data != null && this.data.length > 0) {
                System.arraycopy(this.data, 0, c.data, 0, this.data.length);
            }
            return c;
        }

        @Override
        protected void parseFromRaw(ChunkRaw c) {
        }

        @Override
        public ChunkOrderingConstraint getOrderingConstraint() {
            return ChunkOrderingConstraint.NONE;
        }

        @Override
        protected boolean allowsMultiple() {
            return true;
        }
    }

    public static void savePng(File file, ScreenshotInfo screenshotInfo, byte[] saveState) {
        // The row offset below treats stride as a count of two-byte pixels, so it can exceed width
        // when source rows are padded.
        int stride = screenshotInfo.getStride();
        int width = screenshotInfo.getWidth();
        int height = screenshotInfo.getHeight();
        final byte[] rgb565Pixels = screenshotInfo.getPixels();
        // Eight bits per channel with no alpha gives three bytes per output pixel, so each
        // scanline holds width * 3 bytes.
        ImageInfo iminfo = new ImageInfo(width, height, 8, false);
        PngWriter pngw = new PngWriter(file, iminfo);
        try {
            // Metadata chunks are queued only together with a save state; a PNG written without
            // one is just a screenshot.
            if (saveState != null && saveState.length > 0) {
                gbAsChunk gbAsChunk = new gbAsChunk(iminfo, saveState);
                // All chunks are queued before the first row is written.
                pngw.getChunksList().queue(gbAsChunk);
                byte[] timeBytes = new byte[8];
                // The time is stored in microseconds: 1,700 ms is written as 1,700,000, and
                // loadGbAx divides by 1000 to give back milliseconds.
                ByteUtils.writeU64LE(timeBytes, 0, System.currentTimeMillis() * 1000);
                gbAxChunk gbTime = new gbAxChunk(iminfo, EXTDATA_META_TIME, timeBytes);
                pngw.getChunksList().queue(gbTime);
                CoreInfo coreInfo = AppSettings.INSTANCE.getCoreInfo();
                String name = coreInfo.getName() + " " + coreInfo.getVersion();
                // getBytes uses the platform default charset, and loadGbAx decodes with new
                // String(data), which uses the same default.
                gbAxChunk gbCreator = new gbAxChunk(iminfo, EXTDATA_META_CREATOR, name.getBytes());
                pngw.getChunksList().queue(gbCreator);
            }
            if (rgb565Pixels.length > 0) {
                // One scanline buffer is reused: each row overwrites it before writeRow.
                ImageLineByte imageLine = new ImageLineByte(iminfo);
                byte[] data = imageLine.getScanline();
                for (int i = 0; i < height; i++) {
                    // Example: with stride 256, row 3 starts at byte 3 * 256 * 2 = 1536.
                    int srcPos = i * stride * 2;
                    int dstPos = 0;
                    for (int j = 0; j < width; j++) {
                        // Source pixels are little-endian, low byte first, high byte second.
                        int rgb565 = (rgb565Pixels[srcPos++] & 0xff) | ((rgb565Pixels[srcPos++] & 0xff) << 8);
                        // Each channel is scaled to 0..255, and adding about half the divisor
                        // before dividing rounds to nearest: red 16 gives (16 * 255 + 15) / 31 =
                        // 4095 / 31 = 132, and the maximum 31 gives 7920 / 31 = 255.
                        int r = ((rgb565 >> 11) & 31) * 255 + 15;
                        // Green has six bits, so it is scaled by 63: green 63 gives (63 * 255 +
                        // 31) / 63 = 16096 / 63 = 255.
                        int g = ((rgb565 >> 5) & 63) * 255 + 31;
                        int b = ((rgb565 >> 0) & 31) * 255 + 15;
                        data[dstPos++] = (byte) (r / 31 & 0xff);
                        data[dstPos++] = (byte) (g / 63 & 0xff);
                        data[dstPos++] = (byte) (b / 31 & 0xff);
                    }
                    pngw.writeRow(imageLine);
                }
            }
            // end finishes the image after the last row; the close in finally releases the file
            // even when writing threw, and any close error is ignored.
            pngw.end();
        } finally {
            try {
                pngw.close();
            } catch (Exception e) {
            }
        }
    }

    private static byte[] loadGbAs(File file) {
        byte[] data = null;
        PngReader pngr = null;
        try {
            pngr = new PngReader(file);
            // These settings widen what the reader keeps, so large custom chunks appear in the
            // chunk list with their raw bytes; reading skips row decoding yet still runs to the
            // end, so chunks placed after the image data are reached too.
            pngr.getChunkseq().setSkipChunkMaxSize(Long.MAX_VALUE);
            pngr.getChunkseq().setIncludeNonBufferedChunks(true);
            pngr.readSkippingAllRows();
            List<? extends PngChunk> chunkList = pngr.getChunksList().getById(gbAsChunk.ID);
            if (chunkList != null && !chunkList.isEmpty()) {
                // Only the first gbAs chunk is used.
                byte[] bytes = chunkList.get(0).getRaw().data;
                if (bytes != null && bytes.length > 0) {
                    data = FileUtils.zlibDecompress(bytes);
                }
            }
        } catch (Exception e) {
            // Any read or decompression error is printed and null is returned.
            e.printStackTrace();
        } finally {
            if (pngr != null) {
                try {
                    pngr.close();
                } catch (Exception e) {

                }
            }
        }
        return data;
    }

    private static Object loadGbAx(File file, int paramId) {
        Object result = null;
        PngReader pngr = null;
        try {
            pngr = new PngReader(file);
            pngr.getChunkseq().setSkipChunkMaxSize(Long.MAX_VALUE);
            pngr.getChunkseq().setIncludeNonBufferedChunks(true);
            pngr.readSkippingAllRows();
            List<? extends PngChunk> chunkList = pngr.getChunksList().getById(gbAxChunk.ID);
            if (chunkList != null && !chunkList.isEmpty()) {
                for (PngChunk pngChunk : chunkList) {
                    byte[] bytes = pngChunk.getRaw().data;
                    // The loop stops at the first chunk whose leading four bytes match the
                    // requested type.
                    if (ByteUtils.readU32LE(bytes, 0) == paramId) {
                        // Drops the 8-byte type and length header, leaving only the compressed
                        // value.
                        byte[] data = new byte[bytes.length - 8];
                        System.arraycopy(bytes, 8, data, 0, data.length);
                        data = FileUtils.zlibDecompress(data);
                        // An id other than these two leaves result null.
                        switch (paramId) {
                            case EXTDATA_META_TIME:
                                result = ByteUtils.readU64LE(data, 0) / 1000;
                                break;
                            case EXTDATA_META_CREATOR:
                                result = new String(data);
                                break;
                        }
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (pngr != null) {
                try {
                    pngr.close();
                } catch (Exception e) {

                }
            }
        }
        // A missing chunk, an unknown id and any error all return "" instead of null, so callers
        // test the type, as loadMetaTime does with instanceof Long.
        return result == null ? "" : result;
    }

    /**
     * 从外部存储和内部存储加载记忆卡
     */
    public static byte[] loadBatteryMemory(String filePath, String gameId) {
        // Reads whichever file getBatteryMemoryFile picks, which may lie outside the local save
        // directory.
        File file = getBatteryMemoryFile(filePath, gameId);
        return FileUtils.readFileBytes(file);
    }

    /**
     * 获取记忆卡文件对象
     */
    public static File getBatteryMemoryFile(String filePath, String gameId) {
        String sav = gameId + ".sav";
        File localFile = new File(LOAD_LOCAL_SAVE_DIR, sav);
        boolean copyToLocal = false;
        File newFile;
        // Lookup order is the local save directory, then a fixed save folder under the external
        // root, then the game file's own directory; whichever non-local file is chosen is also
        // copied into the local directory.
        if (FileUtils.existsFile(localFile)) {
            newFile = localFile;
        } else {
            //本地目录不存在时，从 MyBoy/save 目录拷贝到本地目录
            newFile = new File(new File(FilePathConfigs.ROOT_EXTERNAL_PATH, "MyBoy/save"), sav);
            copyToLocal = true;
        }
        // Example: with no local or external sav but an existing game file in directory D,
        // D/gameId.sav is returned and copied locally; if the game path does not exist either, the
        // external candidate is returned and a copy is still attempted.
        if (FileUtils.existsFile(newFile) || !FileUtils.existsFile(filePath)) {
            //已找到存档或游戏文件不存在，保留当前结果
        } else {
            //使用游戏文件所在目录的sav
            newFile = new File(new File(filePath).getParent(), sav);
            copyToLocal = true;
        }
        if (copyToLocal) {
            FileUtils.copyFile(newFile, localFile);
        }
        // The returned file is the source that was found, not the local copy.
        return newFile;
    }

    public static boolean saveBatteryMemory(String filePath, String gameId, byte[] data) {
        String sav = gameId + ".sav";
        File newFile = new File(LOAD_LOCAL_SAVE_DIR, sav);
        // Always writes to the local save directory, whichever file was loaded; the result of that
        // write is returned, and the upload is requested afterwards.
        boolean ret = FileUtils.saveFile(newFile, data);
        uploadSaveSlot(gameId);
        return ret;
    }

    private static boolean isBlank(byte[] bytes) {
        if (bytes == null) {
            return true;
        }
        for (byte b : bytes) {
            if (b != 0 && b != -1) {
                return false;
            }
        }
        return true;
    }

    public static void downloadRemoteSaveSlot(String romPath, String gameId, Runnable callback) {
        SaveSlotSyncUtils.downloadSaveSlot(romPath, gameId, callback);
    }

    private static void uploadSaveSlot(String gameId) {
        // Uploading requires both the sync setting and a stored remote configuration; otherwise
        // nothing is sent.
        if (AppSettings.INSTANCE.isSyncEnable() && SardineHolder.getInstance().hasConfig(AppContext.getContext())) {
            SaveSlotSyncUtils.uploadSaveSlot(gameId);
        }
    }

    public static void syncHistorySaveSlot() {
        // Passes null as the game id through the same gate.
        SaveSlotUtils.uploadSaveSlot(null);
    }
}
