/*
 * Writes 16- and 32-bit values little-endian into a byte array, and silently does nothing when the
 * value would not fit before the array's end.
 */
package com.zalrolor.gba.emulator.utils;

public class BytesUtils {
	
	/**
	 * Needs i + 3 below buff.length, so for a 4-byte array only i = 0 writes.
	 */
	public static void writeIntLittle(byte[] buff,int i,int val){
		if(i + 3 >= buff.length)
			return;
		
		buff[i+0] = (byte) ((val >> 0) & 0xFF);
		buff[i+1] = (byte) ((val >> 8) & 0xFF);
		buff[i+2] = (byte) ((val >> 16) & 0xFF);
		buff[i+3] = (byte) ((val >> 24) & 0xFF);
	}
	
	public static void writeShortLittle(byte[] buff,int i,int val){
		if(i + 1 >= buff.length)
			return;
		
		buff[i+0] = (byte) ((val >> 0) & 0xFF);
		buff[i+1] = (byte) ((val >> 8) & 0xFF);
	}
}
