/*
 * Applies UPS and IPS patch files that sit next to a ROM to the ROM's bytes in memory. The
 * constructors of UpsPatch and IpsPatch read and parse the whole patch file into records; on any
 * parse error they clear their records, and apply then returns its input unchanged. The UPS patch
 * is applied first and the IPS patch is then applied to that result, so a ROM with both patch
 * files gets both. The small read helpers decode the big-endian, little-endian and variable-length
 * integers these formats use.
 */
package com.zalrolor.gba.emulator.utils;

import com.caltedex.tools.top.component.bean.FileNameBean;
import com.caltedex.tools.top.component.utils.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

public class PatchUtils {

    /**
     * The patch files share the ROM's name with the suffix set to ups or ips and sit in the same
     * directory. A null or empty name, or missing patch files, return the input array unchanged.
     */
    public static byte[] applyPatch(String fileName, byte[] bytes, boolean upsValidate) {
        if (fileName != null && !fileName.isEmpty()) {
            // 应用补丁(仅在upsValidate开启时进行验证)
            String parent = new File(fileName).getParent();
            FileNameBean fileNameBean = new FileNameBean(fileName);

            // ups补丁
            File upsFile = new File(parent, fileNameBean.setSuffix("ups").toString());
            if (FileUtils.existsFile(upsFile)) { // 使用UPS补丁
                UpsPatch upsPatch = new UpsPatch(upsFile, upsValidate);
                bytes = upsPatch.apply(bytes);
            }
            // ips补丁
            File ipsFile = new File(parent, fileNameBean.setSuffix("ips").toString());
            // The IPS patch receives the UPS output when both files exist.
            if (FileUtils.existsFile(ipsFile)) {
                IpsPatch ipsPatch = new IpsPatch(ipsFile);
                bytes = ipsPatch.apply(bytes);
            }
        }
        return bytes;
    }

    /**
     * Example: bytes 0x12, 0x34 give 0x1234.
     */
    private static int readU16FromBuffer(byte[] buffer, int offset) {
        // 读取缓冲区中的大端U16(短整型)
        int hi = (buffer[offset] & 0xff) << 8;
        int lo = (buffer[offset + 1] & 0xff);
        return lo | hi;
    }

    /**
     * The offset is absolute in the target, and the data is XOR-ed with the source bytes starting
     * there.
     */
    private static class UpsRecord {
        int offset; // 偏移量
        byte[] data; // 样本数据

        UpsRecord(int offset, byte[] data) {
            this.offset = offset;
            this.data = data;
        }
    }

    /**
     * Example: bytes 0x12, 0x34, 0x56 give 0x123456. IPS offsets and the EOF marker are read this
     * way.
     */
    private static int readU24FromBuffer(byte[] buffer, int offset) {
        // 读取缓冲区中的大端U24
        int hi = (buffer[offset] & 0xff) << 16;
        int mi = (buffer[offset + 1] & 0xff) << 8;
        int lo = (buffer[offset + 2] & 0xff);
        return lo | mi | hi;
    }

    /**
     * Example: bytes 0x78, 0x56, 0x34, 0x12 give 0x12345678. A set top bit makes the int negative,
     * which matches the int cast in crc32 when the two are compared.
     */
    private static int readUInt32LEFromBuffer(byte[] buffer, int offset) {
        // 读取缓冲区中的小端U32(整型)
        int lo = (buffer[offset] & 0xff);
        int mi = (buffer[offset + 1] & 0xff) << 8;
        int mh = (buffer[offset + 2] & 0xff) << 16;
        int hi = (buffer[offset + 3] & 0xff) << 24;
        return lo | mi | mh | hi;
    }

    /**
     * position[0] is the read position on entry and is moved past the value on return.
     */
    private static int readVLVFromBuffer(byte[] buffer, int[] position) {
        // 从缓冲区中读取一个可变长度值
        int offset = 0;
        // Seven bits per byte with the least significant group first, and a set high bit marks the
        // last byte. Each continuation byte also adds base, so 0x85 reads as 5 while 0x05, 0x80
        // reads as 5 + 128 + 0 = 133. Reading past the buffer throws, and the patch constructors
        // catch that.
        int base = 1;
        int index = position[0];
        do {
            int x = buffer[index++] & 0xff;
            offset += base * ((x & 0x7f));
            if ((x & 0x80) != 0) {
                break;
            }
            offset += (base <<= 7);
        } while (true);
        position[0] = index;
        return offset;
    }

    /**
     * The low 32 bits of the CRC are kept as a signed int so they compare directly with the
     * checksums read by readUInt32LEFromBuffer.
     */
    private static int crc32(byte[] data, int offset, int length) {
        CRC32 crc32 = new CRC32();
        crc32.update(data, offset, length);
        return (int) crc32.getValue();
    }

    /**
     * Reads the whole file into one array and rejects files whose length does not fit an int.
     */
    private static byte[] fileToBytes(File file) throws IOException {

        FileInputStream fis = null;
        try {
            long longLength = file.length();
            if (longLength > Integer.MAX_VALUE) {
                throw new IOException("File too large");
            }
            int fileSize = (int) longLength;

            byte[] data = new byte[fileSize];

            fis = new FileInputStream(file);

            int pos = 0;
            // A single read may return fewer bytes than asked, so the loop continues until the
            // array is full. End of stream before that is an error.
            while (pos < fileSize) {
                int count = fis.read(data, pos, fileSize - pos);
                if (count < 0) {
                    throw new IOException("Couldn't read full file");
                }
                pos += count;
            }

            return data;
        } finally {
            if (fis != null) {
                IOUtils.closeQuietly(fis);
            }
        }
    }

    /**
     * For type 0 (RLE), data holds one byte repeated length times. For type 1, data holds the
     * literal bytes.
     */
    private static class IpsRecord {
        int offset;
        int type; // 0 or 1
        int length;
        byte[] data;

        IpsRecord(int offset, int type, int length, byte[] data) {
            this.offset = offset;
            this.type = type;
            this.length = length;
            this.data = data;
        }
    }

    /**
     * Parses an IPS file into a list of records and an optional truncate size, then writes them
     * over a copy of the input.
     */
    private static class IpsPatch {
        // "EOF"
        final static int EOF = 0x454F46;
        // 记录类型
        final static int IPS_RECORD_RLE = 0;
        final static int IPS_RECORD_SIMPLE = 1;

        /**
         * Zero means the file gave no truncate size, and apply then sizes the output from the
         * records.
         */
        int truncate = 0;

        List<IpsRecord> records = new ArrayList<>();

        /**
         * Layout after the five-byte PATCH header: records of a 3-byte offset and a 2-byte length,
         * where a length of zero means a 2-byte run count and one fill byte. Parsing stops at the
         * EOF marker, and any failure discards every record.
         */
        IpsPatch(File file) {
            try {
                byte[] bytes = fileToBytes(file);

                int len = bytes.length;
                int pos = 0;

                // 检查长度是否超过头部
                if (len < 8) {
                    throw new IOException("IPS file too short");
                }

                // 检查IPS的头部
                if (bytes[pos++] != 'P' || bytes[pos++] != 'A' || bytes[pos++] != 'T' || bytes[pos++] != 'C' || bytes[pos++] != 'H') {
                    throw new IOException("Invalid IPS header");
                }

                // Records are read until the file ends even without an EOF marker. A record cut
                // short throws and empties the list.
                while (pos < len) {
                    int rOffset = readU24FromBuffer(bytes, pos);
                    pos += 3;

                    // 检查文件结束(需要最小文件长度)
                    if (rOffset == EOF) {
                        if (pos >= len) { // 没有截断
                            break;
                        }
                        // 检查是否仍有3个字节可读取
                        if (pos + 3 == len) {
                            // The truncate size is taken only when exactly three bytes follow the
                            // marker. Any other remainder goes on to parse the marker as an
                            // ordinary record offset.
                            this.truncate = readU24FromBuffer(bytes, pos);
                            break;
                        }
                    }

                    int rLength = readU16FromBuffer(bytes, pos);
                    pos += 2;
                    byte[] rData;

                    // The run record keeps a single fill byte, and its length is the run count
                    // rather than the data size.
                    if (rLength == 0) { // RLE 记录
                        rLength = readU16FromBuffer(bytes, pos);
                        pos += 2;

                        rData = new byte[]{
                                bytes[pos++]
                        };
                        records.add(new IpsRecord(rOffset, IPS_RECORD_RLE, rLength, rData));
                    } else { // 简单记录
                        rData = new byte[rLength];

                        System.arraycopy(bytes, pos, rData, 0, rLength);
                        pos += rLength;

                        records.add(new IpsRecord(rOffset, IPS_RECORD_SIMPLE, rLength, rData));
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                this.records.clear();
            }
        }

        /**
         * Records are applied in file order, so a later record overwrites bytes written by an
         * earlier one.
         */
        byte[] apply(byte[] input) {
            if (records.isEmpty()) { // 没有记录，直接返回
                return input;
            }

            byte[] output;
            // With a truncate size the output has exactly that length: a longer input is cut, a
            // shorter one is padded with zeros, and record bytes past the end are dropped.
            if (truncate > 0) { // 修补始终要求目标至少为'truncate'字节
                output = new byte[truncate];
                System.arraycopy(input, 0, output, 0, Math.min(truncate, input.length));
            } else {
                // Otherwise the output grows to the furthest byte any record writes. Example: a
                // 100-byte input with a 5-byte record at offset 98 gives 103 bytes, and the gap is
                // zero-filled.
                int outputLen = input.length;
                for (IpsRecord record : records) {
                    if (record.type == IPS_RECORD_RLE) {
                        if (record.offset + record.length > outputLen) {
                            outputLen = record.offset + record.length;
                        }
                    } else {
                        if (record.offset + record.data.length > outputLen) {
                            outputLen = record.offset + record.data.length;
                        }
                    }
                }

                output = new byte[outputLen];
                System.arraycopy(input, 0, output, 0, Math.min(outputLen, input.length));
            }

            // The bounds check matters only in the truncate case; in the other case every record
            // fits by construction.
            for (IpsRecord record : records) {
                if (record.type == IPS_RECORD_RLE) {
                    for (int i = 0; i < record.length; i++) {
                        int off = record.offset + i;
                        if (off < output.length) {
                            output[off] = record.data[0];
                        }
                    }
                } else {
                    for (int i = 0; i < record.data.length; i++) {
                        int off = record.offset + i;
                        if (off < output.length) {
                            output[off] = record.data[i];
                        }
                    }
                }
            }
            return output;
        }

    }

    /**
     * Parses a UPS file into XOR records plus the sizes and CRC32 values from its header and
     * footer. When validation is on, apply produces output only if the patch file, the input and
     * the result all match those checksums.
     */
    private static class UpsPatch {

        List<UpsRecord> records = new ArrayList<>();
        /**
         * The source and target sizes read from the header; apply uses the target size to size its
         * output.
         */
        int sizeInput = 0;
        int sizeOutput = 0;
        int checksumInput = 0;
        int checksumOutput = 0;

        /**
         * Stays true when validation is off, whatever the patch CRC holds.
         */
        boolean isChecksumValid = false;

        final boolean upsValidate;

        /**
         * Layout: the "UPS1" magic, the two sizes as variable-length values, then the records,
         * then 12 bytes holding the input, output and patch CRC32 values in little-endian order.
         */
        UpsPatch(File file, boolean upsValidate) {
            this.upsValidate = upsValidate;

            try {
                byte[] bytes = fileToBytes(file);

                int len = bytes.length;
                int pos = 0;

                // 检查长度是否超过 16 个字节
                if (len < 16) {
                    throw new IOException("UPS file too short");
                }

                // 检查 UPS 标头
                if (!(bytes[pos++] == 'U' && bytes[pos++] == 'P' && bytes[pos++] == 'S' && bytes[pos++] == '1')) {
                    throw new IOException("Invalid UPS header");
                }

                // A one-element array carries the read position through readVLVFromBuffer.
                int[] position = {pos};
                // 读取Input和Output的文件大小
                sizeInput = readVLVFromBuffer(bytes, position);
                // pos and position[0] are kept equal after each variable-length read, because the
                // record loop works on pos.
                pos = position[0];
                sizeOutput = readVLVFromBuffer(bytes, position);
                pos = position[0];

                // 读取信息
                int rOffset = 0;
                byte[] rData;
                // The last 12 bytes are the checksums, so records are read only before them.
                while (pos < len - 12) {
                    position[0] = pos;

                    // Each record offset counts from the byte after the previous record's zero
                    // terminator, and rOffset turns it into an absolute position.
                    int relativeOffset = readVLVFromBuffer(bytes, position);
                    int dataOffset = position[0];
                    rOffset += relativeOffset;

                    // 无所谓多少长度，查找下个0
                    pos = dataOffset;
                    // The XOR data runs up to the next zero byte, which ends the record and is not
                    // part of the data.
                    while (pos < len) {
                        if (bytes[pos] == 0) {
                            break;
                        }
                        pos++;
                    }
                    // 到达末尾仍未找到0
                    if (pos >= len) {
                        throw new IOException("Malformed UPS: no 0 terminator for XORdifferences");
                    }
                    int rDataLength = pos - dataOffset;
                    rData = new byte[rDataLength];
                    System.arraycopy(bytes, dataOffset, rData, 0, rDataLength);

                    records.add(new UpsRecord(rOffset, rData));
                    pos++; // 跳过0
                    // Example: a first record with skip 10 and 3 data bytes sits at offset 10, and
                    // the next record's skip counts from 14.
                    rOffset += rData.length + 1; // 下一个偏移量从最后一组数据后面读起
                }

                // 检查剩余长度是否是crc32内容长度
                if (pos + 12 > len) {
                    throw new IOException("UPS file too short for checksums");
                }

                checksumInput = readUInt32LEFromBuffer(bytes, pos);
                checksumOutput = readUInt32LEFromBuffer(bytes, pos += 4);
                pos += 4;
                // The patch CRC covers every byte except its own final four.
                int patchChecksum = readUInt32LEFromBuffer(bytes, pos);

                // 确定是否启用文件验证 && 效验比对是否完全一致
                isChecksumValid = !upsValidate || (patchChecksum == crc32(bytes, 0, len - 4));
            } catch (Exception ex) {
                ex.printStackTrace();
                this.records.clear();
                this.isChecksumValid = false;
            }

        }

        /**
         * Returns the input itself rather than a copy whenever the patch is empty or a validation
         * step fails.
         */
        byte[] apply(byte[] input) {
            if (records.isEmpty()) { // 没有记录，直接返回
                return input;
            }

            // A patch made for a different source ROM is caught here by the input CRC before any
            // bytes are changed.
            if (upsValidate) {
                // 如果启用了效验 而且 效验未通过，则直接返回
                if (!isChecksumValid) {
                    return input;
                }

                // 对 input检查crc以保证是否和信息一致
                if (crc32(input, 0, input.length) != checksumInput) {
                    return input;
                }
            }

            // These hold the header sizes for the length check below; only the output size then
            // sets the output length.
            int checkinputSize = sizeInput;
            int checkoutputSize = sizeOutput;

            if (!upsValidate) {
                // 因为如果不验证，所以根据原始数据计算最终长度
                if (checkinputSize < input.length && checkoutputSize < input.length) { // 猜测优化一个文件较小的情况
                    // Without validation, when both header sizes are smaller than the input, the
                    // input length is kept so the tail is not cut. For example, a 1024-byte input
                    // with sizes 512 and 600 gives a 1024-byte output.
                    checkoutputSize = input.length;
                }
            }

            int outputLen = checkoutputSize;
            byte[] output = new byte[outputLen];
            // Bytes past the input stay zero, and bytes past outputLen are dropped.
            System.arraycopy(input, 0, output, 0, Math.min(input.length, outputLen));

            byte[] rData;
            int rDataLen;

            for (UpsRecord record : records) {
                int offset = record.offset;
                rData = record.data;
                rDataLen = rData.length;

                for (int i = 0; i < rDataLen; i++) {
                    int offI = offset + i;
                    if (offI < outputLen) {
                        // Positions beyond the input are XOR-ed with zero, so the patch data is
                        // written there as it is.
                        output[offI] = (byte) ((offI < input.length ? input[offI] : 0x00) ^ rData[i]);
                    }
                }
            }

            // 再次检查输出结果
            if (upsValidate && crc32(output, 0, outputLen) != checksumOutput) {
                // A result whose CRC differs from the stored output CRC is discarded and the
                // unpatched input is returned.
                return input; // 出错则不输出
            }
            return output;
        }
    }

}
