/*
 * Compresses one frame's palette indices with GIF's LZW. encode walks the pixels, extending the
 * current string while the table holds it and emitting its code when it does not. A hash table
 * maps a prefix code and the next pixel to a code. writeCode, writeByte and flushBlock then pack
 * the codes into bytes and the bytes into length-prefixed blocks, sharing the bit buffer, block
 * and code size fields.
 */
package com.zalrolor.gba.emulator.gif;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Writes the image data of one GIF frame: the initial code size byte, the variable-length LZW
 * codes packed LSB first in sub-blocks of at most 255 bytes, and the 0 block terminator.
 */
class LZWEncoder {
    private static final int MAX_CODES = 4096;
    private static final int HASH_SIZE = 8192;

    private final int width;
    private final int height;
    private final byte[] pixels;
    private final int initCodeSize;

    // Open-addressed table: key (prefix << 8 | pixel) + 1, 0 marks an empty slot.
    private final int[] hashKeys = new int[HASH_SIZE];
    private final int[] hashCodes = new int[HASH_SIZE];

    private OutputStream out;
    private final byte[] block = new byte[255];
    private int blockLen;
    private int bitBuffer;
    private int bitCount;
    private int codeSize;

    LZWEncoder(int width, int height, byte[] pixels, int colorDepth) {
        this.width = width;
        this.height = height;
        this.pixels = pixels;
        // GIF allows no minimum code size below 2, so 1-bit images use 2.
        this.initCodeSize = Math.max(2, colorDepth);
    }

    void encode(OutputStream os) throws IOException {
        out = os;
        out.write(initCodeSize);
        // With colorDepth 8 the clear code is 256 and the end code 257. New strings start at 258,
        // and codes begin 9 bits wide.
        int clearCode = 1 << initCodeSize;
        int endCode = clearCode + 1;
        int nextCode = clearCode + 2;
        codeSize = initCodeSize + 1;
        writeCode(clearCode);

        int count = width * height;
        int prefix = count > 0 ? pixels[0] & 0xff : -1;
        for (int i = 1; i < count; i++) {
            int pixel = pixels[i] & 0xff;
            int key = ((prefix << 8) | pixel) + 1;
            // The 32-bit product keeps its top 13 bits, an index from 0 to 8191. At most 4096
            // codes share 8192 slots, so linear probing always reaches a free one.
            int slot = (key * 0x9E3779B1) >>> 19;
            while (hashKeys[slot] != 0 && hashKeys[slot] != key) {
                slot = (slot + 1) & (HASH_SIZE - 1);
            }
            if (hashKeys[slot] == key) {
                prefix = hashCodes[slot];
                continue;
            }
            writeCode(prefix);
            if (nextCode < MAX_CODES) {
                hashKeys[slot] = key;
                hashCodes[slot] = nextCode++;
                // Widens once the code just assigned needs another bit: at 9 bits, assigning code
                // 512 makes nextCode 513, and later codes take 10 bits. 12 is GIF's limit.
                if (nextCode > (1 << codeSize) && codeSize < 12) {
                    codeSize++;
                }
            } else {
                // Table full: start over with a clear code.
                writeCode(clearCode);
                // Only the keys are cleared; a zero key marks a free slot, so stale codes are
                // never read.
                Arrays.fill(hashKeys, 0);
                nextCode = clearCode + 2;
                codeSize = initCodeSize + 1;
            }
            prefix = pixel;
        }
        if (prefix >= 0) {
            writeCode(prefix);
        }
        writeCode(endCode);
        // Pads the last partial byte with zero bits, before the final short block and the
        // terminator are written.
        if (bitCount > 0) {
            writeByte(bitBuffer & 0xff);
        }
        if (blockLen > 0) {
            flushBlock();
        }
        out.write(0);
    }

    private void writeCode(int code) throws IOException {
        bitBuffer |= code << bitCount;
        bitCount += codeSize;
        while (bitCount >= 8) {
            writeByte(bitBuffer & 0xff);
            bitBuffer >>>= 8;
            bitCount -= 8;
        }
    }

    private void writeByte(int b) throws IOException {
        block[blockLen++] = (byte) b;
        if (blockLen == 255) {
            flushBlock();
        }
    }

    private void flushBlock() throws IOException {
        out.write(blockLen);
        out.write(block, 0, blockLen);
        blockLen = 0;
    }
}
