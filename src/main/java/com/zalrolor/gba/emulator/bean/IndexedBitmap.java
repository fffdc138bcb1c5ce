/*
 * Holds an 8-bit palette-indexed image as raw pixel bytes plus an ARGB palette, and turns it into
 * either an Android Bitmap or a PNG file. getBitmap wraps the bytes in an in-memory BMP file,
 * decodes it and caches the result. saveToFile calls getBitmap first, so a missing or undecodable
 * image makes saving fail, and it then writes the same bytes as a paletted PNG.
 */
package com.zalrolor.gba.emulator.bean;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import ar.com.hjg.pngj.ImageInfo;
import ar.com.hjg.pngj.ImageLineByte;
import ar.com.hjg.pngj.PngWriter;
import ar.com.hjg.pngj.chunks.PngChunkPLTE;

import com.caltedex.tools.top.component.compat.ArraysCompat;
import com.caltedex.tools.top.component.utils.AppContext;
import com.zalrolor.gba.emulator.utils.BytesUtils;
import com.zalrolor.gba.emulator.utils.FileUtils;
import com.zalrolor.gba.emulator.utils.NotifyFileUpdateUtils;

import java.io.File;

public class IndexedBitmap {
	/**
	 * The 14-byte BMP file header plus the 40-byte info header; every offset written below is
	 * derived from it.
	 */
	private static final int HEAD_SIZE = 54;

	/**
	 * Pixel rows in BMP order with one byte per pixel indexing palette; getBitmap copies them
	 * unchanged after the header and palette.
	 */
	private final byte[] imgBytes;
	public final int[] palette;
	public final int width, height;
	private Bitmap mBitmap = null;

	public IndexedBitmap(int width, int height, byte[] imgBytes, int[] palette) {
		this.width = width;
		this.height = height;
		this.palette = palette;
		this.imgBytes = imgBytes;
	}

	/**
	 * Empty placeholder: with null imgBytes, getBitmap returns null and saveToFile returns false.
	 */
	public IndexedBitmap() {
		this(0, 0, null, null);
	}

	public Bitmap getBitmap() {
		// Decoding happens once, and later calls return the cached Bitmap; a failed decode leaves
		// it null, so the next call tries again.
		if (mBitmap == null && imgBytes != null) {
			final byte[] paletteBytes = formatPaletteBytes(palette);
			final byte[] headBytes = getBmpHeadData(width, height, palette.length);
			// Example: 16 colours and a 240x160 image give 54 + 64 + 38400 = 38518 bytes.
			final int size = headBytes.length + paletteBytes.length + imgBytes.length;
			final byte[] bmpBytes = new byte[size];

			// The file size at offset 2 and the image size at offset 34 are known only here, after
			// the palette and pixel arrays are measured, so they patch the header that
			// getBmpHeadData built.
			BytesUtils.writeIntLittle(headBytes, 2, size);
			BytesUtils.writeIntLittle(headBytes, HEAD_SIZE - 20, imgBytes.length);

			System.arraycopy(headBytes, 0, bmpBytes, 0, headBytes.length);
			System.arraycopy(paletteBytes, 0, bmpBytes, headBytes.length, paletteBytes.length);
			System.arraycopy(imgBytes, 0, bmpBytes, headBytes.length + paletteBytes.length, imgBytes.length);

			mBitmap = BitmapFactory.decodeByteArray(bmpBytes, 0, size);
		}
		return mBitmap;
	}

	/**
	 * 将indexed bitmap转换为png保存
	 * @param destFile 保存路径
	 * @return 是否保存成功
	 */
	public boolean saveToFile(File destFile) {
		if (destFile == null) {
			return false;
		}
		Bitmap bitmap = getBitmap();
		if (bitmap == null) {
			return false;
		}

		FileUtils.deleteIf(destFile);
		FileUtils.mkParentDirsIf(destFile);

		// The PNG dimensions come from the decoded Bitmap rather than from the width and height
		// fields.
		final int width = bitmap.getWidth(), height = bitmap.getHeight();
		final boolean hasAlpha = false, palette = true, greyscale = false;
		// 8-bit indexed with no alpha, so palette alpha is dropped and only RGB reaches the PLTE
		// chunk.
		final ImageInfo imageInfo = new ImageInfo(width, height, 8, hasAlpha, greyscale, palette);

		final PngWriter pngWriter = new PngWriter(destFile, imageInfo);
		PngChunkPLTE pal = pngWriter.getMetadata().createPLTEChunk();
		pal.setNentries(this.palette.length);
		for (int i = 0; i < this.palette.length; i++) {
			int color = this.palette[i];
			pal.setEntry(i, Color.red(color), Color.green(color), Color.blue(color));
		}
		final ImageLineByte ilb = new ImageLineByte(imageInfo);
		// BMP像素数据自下而上存储，PNG自上而下写入
		for (int row = height - 1; row >= 0; row--) {
			byte[] scanline = ilb.getScanline();
			// Reads exactly width bytes starting at row * width; with width 240 and height 160,
			// the first PNG row comes from offset 159 * 240 = 38160.
			ArraysCompat.copyTo(imgBytes, row * width, scanline, 0, width);
			pngWriter.writeRow(ilb);
		}

		// Finishes the PNG, so the file-update notification after it sees a complete file.
		pngWriter.end();

		NotifyFileUpdateUtils.notifyFile(AppContext.getApplicationContext(), destFile);
		return true;
	}

	private static byte[] formatPaletteBytes(int[] palette) {
		// Each entry takes four bytes in blue, green, red order; the fourth byte stays 0 because
		// the new array starts zeroed.
		final byte[] bytes = new byte[palette.length * 4];	// 调色板数据，BGRA
		for (int i = 0; i < palette.length; i++) {
			final int color = palette[i];
			final int pos = i * 4;
			bytes[pos] = (byte) Color.blue(color);
			bytes[pos + 1] = (byte) Color.green(color);
			bytes[pos + 2] = (byte) Color.red(color);
		}
		return bytes;
	}

	private static byte[] getBmpHeadData(int width, int height, int paletteSize) {
		final int colorBits = 8;
		final byte[] head = new byte[HEAD_SIZE];
		head[0] = 0x42;
		head[1] = 0x4D;
		// Info-header size at offset 14: 54 - 14 = 40.
		BytesUtils.writeIntLittle(head, 14, HEAD_SIZE - 14);
		// Offsets 18 and 22 hold width and height; a positive height marks a bottom-up BMP, which
		// is why saveToFile walks the rows in reverse.
		BytesUtils.writeIntLittle(head, HEAD_SIZE - 36, width);
		BytesUtils.writeIntLittle(head, HEAD_SIZE - 32, height);
		// Offsets 26 and 28 hold one colour plane and 8 bits per pixel.
		BytesUtils.writeShortLittle(head, HEAD_SIZE - 28, 1);
		BytesUtils.writeShortLittle(head, HEAD_SIZE - 26, colorBits);
		// Offset 10 is where pixel data starts: the header plus 4 bytes per palette entry, e.g. 54
		// + 16 * 4 = 118.
		BytesUtils.writeIntLittle(head, HEAD_SIZE - 44, HEAD_SIZE + paletteSize * 4);
		// Offsets 46 and 50 hold the colours-used and important-colours counts, both set to the
		// palette size.
		BytesUtils.writeIntLittle(head, HEAD_SIZE - 8, paletteSize);
		BytesUtils.writeIntLittle(head, HEAD_SIZE - 4, paletteSize);
		return head;
	}
}
