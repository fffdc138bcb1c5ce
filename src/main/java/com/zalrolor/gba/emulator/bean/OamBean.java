/*
 * Decoded form of one sprite entry from object attribute memory: fromBytes unpacks six attribute
 * bytes into position, mode, size, tile, palette and flip or affine fields. The ShapeSize and Mode
 * enums turn raw bit fields into named values. fromBytes fills x and y, but it leaves stride,
 * memOffset and preview untouched.
 */
package com.zalrolor.gba.emulator.bean;

public class OamBean {
	public int x, y, stride;
	public int memOffset;
	public Mode mode;
	public int tile;
	public ShapeSize shapeSize;
	public int palette;
	public boolean disabled;
	public boolean doubleSize;
	public boolean transformed;
	public boolean mosaic;
	public boolean hFlip, vFlip;
	public int priority;
	public boolean color256;
	public int matIndex;
	/**
	 * Starts as an empty IndexedBitmap, whose getBitmap returns null until this field is replaced.
	 */
	public IndexedBitmap preview = new IndexedBitmap();

	public enum Mode {
		Normal, Transparent, Window, Disabled;

		public static Mode of(int value) {
			switch (value) {
				case 1:return Transparent;
				case 2:return Window;
				case 3:return Disabled;
				default:return Normal;
			}
		}
	}

	public enum ShapeSize {
		/**
		 * ShapeNone uses shape 3, which no listed sprite size uses, and of also returns it for any
		 * pair that does not match.
		 */
		ShapeNone(8, 8,3, 0),
		Shape8x8(8, 8,0, 0),
		Shape16x8(16, 8,1, 0),
		Shape8x16(8, 16,2, 0),
		Shape16x16(16, 16,0, 1),
		Shape32x8(32, 8,1, 1),
		Shape8x32(8, 32,2, 1),
		Shape32x32(32, 32,0, 2),
		Shape32x16(32, 16,1, 2),
		Shape16x32(16, 32,2, 2),
		Shape64x64(64, 64,0,3),
		Shape64x32(64, 32,1,3),
		Shape32x64(32, 64,2,3);

		public final int width, height;
		public final int shape, size;

		ShapeSize(int width, int height, int shape, int size) {
			this.width = width;
			this.height = height;
			this.shape = shape;
			this.size = size;
		}

		/**
		 * A linear search over all 13 constants. Example: shape 1 with size 2 matches Shape32x16,
		 * and shape 3 with any size gives ShapeNone.
		 */
		public static ShapeSize of(int shape, int size) {
			for(ShapeSize value : ShapeSize.values()) {
				if (value.shape == shape && value.size == size) {
					return value;
				}
			}
			return ShapeNone;
		}
	}

	/**
	 * Reads bytes 0 to 5, so the array needs at least six entries; bytes 0-1, 2-3 and 4-5 form
	 * attributes 0, 1 and 2, each little-endian.
	 */
	public static OamBean fromBytes(byte[] bytes) {
		final OamBean bean = new OamBean();
		bean.y = bytes[0] & 0xff;
		// Y is 8 bits, and values from 160 up wrap to negative so a sprite can start above the
		// screen. Example: 0xF0 = 240 becomes -16.
		if (bean.y >= 0xa0) {
			bean.y = bean.y - 0x100;
		}

		bean.transformed = (bytes[1] & 0x01) != 0;
		// The same bit means double size for affine sprites and disabled for normal ones.
		final boolean doubleSizeOrDisabled = (bytes[1] & 0x02) != 0;
		if (bean.transformed) {
			bean.doubleSize = doubleSizeOrDisabled;
		} else {
			bean.disabled = doubleSizeOrDisabled;
		}

		// Shifting a signed byte copies its sign bit, but the mask keeps only the two wanted bits,
		// e.g. 0xC0 >> 6 & 3 = 3.
		final int mode = (bytes[1] >> 2) & 0x03;
		bean.mosaic = (bytes[1] & 0x10) != 0;
		bean.color256 = (bytes[1] & 0x20) != 0;
		final int shape = (bytes[1] >> 6) & 0x03;

		// X is 9 bits split over bytes 2 and 3, and values of 256 and above wrap, e.g. 0x1F0 = 496
		// becomes -16.
		bean.x = ((bytes[2] & 0xff) | ((bytes[3] & 0x01) << 8));
		if (bean.x >= 0x100) {
			bean.x = bean.x - 0x200;
		}
		if (bean.transformed) {
			// Affine sprites use bits 1 to 5 of byte 3 as the matrix index; those bits overlap the
			// flip bits, so both flips stay false.
			bean.matIndex = (bytes[3] >> 1) & 0x1f;
		} else {
			bean.hFlip = (bytes[3]&0x10) != 0;
			bean.vFlip = (bytes[3]&0x20) != 0;
		}
		final int size = (bytes[3] >> 6) & 0x03;

		// The tile number is 10 bits, from 0 to 1023.
		bean.tile = ((bytes[4] & 0xff)	| ((bytes[5] & 0x03) << 8));
		bean.priority = (bytes[5] >> 2) & 0x03;
		// A 256-colour sprite uses the single full palette, so its 16-colour bank number is forced
		// to 0.
		bean.palette = bean.color256 ? 0 : ((bytes[5] >> 4) & 0xf);

		bean.shapeSize = ShapeSize.of(shape, size);
		bean.mode = Mode.of(mode);
		return bean;
	}

}
