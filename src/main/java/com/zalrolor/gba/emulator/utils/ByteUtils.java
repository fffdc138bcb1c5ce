/*
 * Packs and unpacks 32- and 64-bit values in little-endian byte order inside a byte array. It also
 * turns byte ranges into text: ASCII up to the first zero byte, or uppercase hex. Offsets are not
 * checked, so the array must hold the full width starting at offset.
 */
package com.zalrolor.gba.emulator.utils;

public class ByteUtils {
	/**
	 * Writes the lowest byte first, so 0x12345678 at offset 0 becomes 78 56 34 12.
	 */
	public static void writeU32LE(byte[]bytes,int offset,int u32){
		bytes[offset + 0] = (byte) ((u32 >> 0)  & 0x000000FF);
		bytes[offset + 1] = (byte) ((u32 >> 8)  & 0x000000FF);
		bytes[offset + 2] = (byte) ((u32 >> 16) & 0x000000FF);
		bytes[offset + 3] = (byte) ((u32 >> 24) & 0x000000FF);
	}
	public static void writeU64LE(byte[]bytes,int offset,long u64){
		bytes[offset + 0] = (byte) ((u64 >> 0)  & 0x00000000000000FFL);
		bytes[offset + 1] = (byte) ((u64 >> 8)  & 0x00000000000000FFL);
		bytes[offset + 2] = (byte) ((u64 >> 16) & 0x00000000000000FFL);
		bytes[offset + 3] = (byte) ((u64 >> 24) & 0x00000000000000FFL);
		bytes[offset + 4] = (byte) ((u64 >> 32) & 0x00000000000000FFL);
		bytes[offset + 5] = (byte) ((u64 >> 40) & 0x00000000000000FFL);
		bytes[offset + 6] = (byte) ((u64 >> 48) & 0x00000000000000FFL);
		bytes[offset + 7] = (byte) ((u64 >> 56) & 0x00000000000000FFL);
		
	}
	/**
	 * The result is a signed int, so stored values of 2^31 and above read back negative; masking
	 * with 0xFFFFFFFFL gives the unsigned value.
	 */
	public static int readU32LE(byte[]bytes,int offset) {
		return 
				(((bytes[offset + 0]) & 0xFF) << 0 | 
			     ((bytes[offset + 1]) & 0xFF) << 8 |  
			     ((bytes[offset + 2]) & 0xFF) << 16| 
			     ((bytes[offset + 3]) & 0xFF) << 24); 
	}
	/**
	 * Masking each byte with 0xFFL before shifting stops a negative byte from sign-extending into
	 * the upper bits.
	 */
	public static long readU64LE(byte[]bytes,int offset) {
		return 
				(((bytes[offset + 0]) & 0xFFL) << 0 | 
			     ((bytes[offset + 1]) & 0xFFL) << 8 |  
			     ((bytes[offset + 2]) & 0xFFL) << 16| 
			     ((bytes[offset + 3]) & 0xFFL) << 24| 
			     ((bytes[offset + 4]) & 0xFFL) << 32| 
			     ((bytes[offset + 5]) & 0xFFL) << 40| 
			     ((bytes[offset + 6]) & 0xFFL) << 48| 
			     ((bytes[offset + 7]) & 0xFFL) << 56); 
	}
	
	/**
	 * Reads at most len bytes, stops at the first zero, and maps each byte from 0 to 255 straight
	 * to the char with that code.
	 */
	public static String readAscii(byte[]bytes,int offset,int len) {
		StringBuilder s = new StringBuilder();
		for(int i=0;i<len;i++){
			int b = bytes[offset+i]&0xff;
			if(b == 0x0){
				break;
			}else{
				s.append((char)b);
			}
		}
		return s.toString();
	}
	
    public static String toHexString(byte[] buffer) {
       return toHexString(buffer,null);
    }
    /**
     * Each byte gives two uppercase digits, zero-padded, with the separator only between bytes;
     * {0x0A, 0xFF} with ':' gives "0A:FF".
     */
    public static String toHexString(byte[] buffer,Character seperator) {
       StringBuilder sb = new StringBuilder();
       for (int i = 0; i < buffer.length; i++) {
    	   if(seperator != null && i > 0){
    		   sb.append(seperator);
    	   }
           String hex = Integer.toHexString(buffer[i]&0xFF);
           String upperCase = hex.toUpperCase(); 
           if (upperCase.length() == 1) {
               sb.append('0');
           }
           sb.append(upperCase);
       }
       return sb.toString();
    }
}
