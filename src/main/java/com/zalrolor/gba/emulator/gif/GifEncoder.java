package com.zalrolor.gba.emulator.gif;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.caltedex.tools.top.component.log.LOG;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Encodes a sequence of frames to a GIF, with the GIF support of multiple images
 * and animation setup
 */
public class GifEncoder {

    protected int width; // image size

    protected int height;

    protected int transparent = -1; // transparent color if given
    protected int transIndex; // transparent index in color table
    protected int repeat = -1; // no repeat
    protected int delay = 0; // frame delay (hundredths)

    protected boolean started = false; // ready to output frames

    protected OutputStream out;

    protected byte[] colorTab; // RGB palette

    protected boolean[] usedEntry = new boolean[256];  // active palette entries

    protected int palSize = 7; // color table size (bits-1)

    protected int dispose = -1;  // disposal code (-1 = use default)

    protected boolean closeStream = false;  // close stream when finished

    protected boolean firstFrame = true;

    protected boolean sizeSet = false; // if false, get size from first frame

    protected int sample = 10; // default sample interval for quantizer
    /** The X position offset */
    protected int x = 0;
    /** The Y position offset */
    protected int y = 0;

    /**
     * Sets the delay time between frames, in milliseconds.
     * <br/>
     * Note:
     * <br/>The GIF89a delay time unit is 1/100 second
     */
    public void setDelay(int ms) {
        // Rounds down to hundredths: 250 ms gives 25 and 5 ms gives 0.
        delay = ms / 10;
    }

    /**
     * Sets the expected disposal action for the frame.
     *
     * @params dispose:   disposal code
     */
    public void setDispose(int dispose) {
        // Negative codes are ignored, so once a code is set the default -1 cannot be restored.
        if (dispose >= 0) {
            this.dispose = dispose;
        }
    }

    /**
     * Sets the number of times the frames should loop.
     *
     * @param repeat count<br/>The min value is 0, which means play repeatedly.
     * <br/>The default is -1, and it means play-once.
     */
    public void setRepeat(int repeat) {
        // Negative counts are ignored, so after any count >= 0 the loop extension is always
        // written.
        if (repeat >= 0) {
            this.repeat = repeat;
        }
    }

    /**
     * Sets the transparent color
     */
    public void setTransparent(int color) {
        transparent = color;
    }

    /**
     * Adds next GIF frame.<br/>
     *
     * Place it only between start and finish
     */
    public boolean addFrame(Bitmap im) {
        boolean isSuccess = false;
        if ((im == null) || !started) {
            return false;
        }

        try {
            if (!sizeSet) {
                setSize(im.getWidth(), im.getHeight());
            }
            byte[] pixels = getImagePixels(im); // convert to correct format
            analyzePixels(pixels); // build color table & map pixels

            // The logical screen descriptor, global table and loop extension must come before the
            // first image, so they are written once. Later frames carry a local table instead.
            if (firstFrame) {
                writeLSD(); // logical screen descriptor
                writePalette(); // global color table
                // With the default repeat of -1 no loop extension is written.
                if (repeat >= 0) {
                    // use NS app extension to indicate loop count
                    writeNetscapeExt();
                }
            }

            writeGraphicCtrlExt(); // write graphic control extension
            writeImageDesc(); // image descriptor
            if (!firstFrame) {
                writePalette(); // local color table
            }
            writePixels(); // encode and write pixel data

            firstFrame = false;
            isSuccess = true;
        } catch (IOException e) {

        }

        return isSuccess;
    }
    
    /**
     * Adds next GIF frame.<br/>
     *
     * Place it only between start and finish
     */
    public boolean addFrame(byte[] bs) {
        boolean isSuccess = false;
        
        // Raw frames need sizeSet because width and height cannot be derived from the bytes. The
        // array is packed RGB, three bytes per pixel.
        if (bs == null || !started || !sizeSet) {
            return false;
        }

        try {
            
            analyzePixels(bs); // build color table & map pixels

            if (firstFrame) {
                writeLSD(); // logical screen descriptor
                writePalette(); // global color table
                if (repeat >= 0) {
                    // use NS app extension to indicate loop count
                    writeNetscapeExt();
                }
            }

            writeGraphicCtrlExt(); // write graphic control extension
            writeImageDesc(); // image descriptor
            if (!firstFrame) {
                writePalette(); // local color table
            }
            writePixels(); // encode and write pixel data

            firstFrame = false;
            isSuccess = true;
        } catch (IOException e) {

        }

        return isSuccess;
    }

    /**
     * Writes the GIF trailer and flushes the stream.<br/>
     * The stream is closed only if closeStream is set.
     */
    public boolean finish() {
        if (!started)
            return false;
        // Cleared before writing, so a second finish() returns false even if this write failed.
        started = false;
        boolean isSuccess = false;

        try {
            out.write(0x3b); // gif trailer
            out.flush();
            if (closeStream) {
                out.close();
            }
            isSuccess = true;
        } catch (IOException e) {

        }

        // reset for subsequent use
        transIndex = 0;
        // Size, delay, repeat, dispose, transparent and usedEntry are not reset here and carry
        // into the next start().
        out = null;
        indexedPixels = null;
        colorTab = null;
        closeStream = false;
        firstFrame = true;

        return isSuccess;
    }

    /**
     * Sets frame rate in frames per second.
     * Equivalent to setDelay(1000/fps).
     */
    public void setFrameRate(float fps) {
        if (fps != 0.0f) {
            // Stores hundredths directly: 30 fps gives 100 / 30 = 3, i.e. 30 ms per frame. Zero is
            // skipped because 100 / 0f is Infinity, which casts to Integer.MAX_VALUE.
            delay = (int) (100 / fps);
        }
    }

    /**
     * Sets quality of color quantization (conversion of images
     * to the maximum 256 colors allowed by the GIF specification).
     * Lower value (minimum = 1) produces better colors, but slower
     * processing.
     */
    public void setQuality(int quality) {
        if (quality < 1) {
            quality = 1;
        }
        sample = quality;
    }

    /**
     * Sets the GIF frame size.
     * <br/>The default size is the first frame size.
     */
    public void setSize(int w, int h) {
        width = w;
        height = h;

        // Non-positive sizes fall back to 320 x 240.
        if (width < 1) {
            width = 320;
        }
        if (height < 1) {
            height = 240;
        }
        sizeSet = true;
    }
    
    /**
     * Sets the GIF image position relative to the Logical Screen
     * <br/>
     * NOTE: this method is not on the spec. Use it with care.
     */
    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Initiates GIF file creation on the given stream.
     */
    public boolean start(OutputStream os) {
        if (os == null) return false;
        boolean ret = false;
        // A stream given to start() is never closed by finish() unless closeStream is set
        // afterwards.
        closeStream = false;
        out = os;
        try {
            writeString("GIF89a"); // header
            ret = true;
        } catch (IOException e) {
        }
        return started = ret;
    }

    /**
     * Analyzes image colors and creates color map.
     */
    protected void analyzePixels(byte[] pixels) {
        int len = pixels.length / 3;

        // Use Java-implemented k-means Quantizer
        indexedPixels = new byte[len];

        // With no size set, a square frame is assumed: 30000 bytes are 10000 pixels, giving w = h
        // = 100. Pixels beyond w*h are not read and keep index 0 in indexedPixels.
        int w = width <= 0 ? (int) Math.sqrt(len) : width;
        int h = len / w;
        // Indexed [x][y], so the first dimension is the width that KMeansQuant.quantize reads as
        // its w. The input bytes are still consumed row by row.
        int[][] aColors = new int[w][h];
        int pos = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // RGB to ARGB
                int r = pixels[pos++];
                int g = pixels[pos++];
                int b = pixels[pos++];
                
                aColors[x][y] = (0xFF << 24 |
                        (r & 0xFF) << 16 |
                        (g & 0xFF) << 8  |
                        (b & 0xFF));
            }
        }
        
        // color reserved at palette index 0
        final int transparentColor = 0xFF00FF00;

        // 創建 KMeansQuant 實例並設置透明顏色
        KMeansQuant quantizer = new KMeansQuant(255);
        // k = 255 includes this fixed color, so at most 255 distinct colors come back and every
        // palette index fits in 0..254.
        quantizer.setFixedColors(transparentColor);
        int[][] quantized = quantizer.quantize(aColors);
        
        Map<Integer, Byte> colorMap = new HashMap<>();

        //建立palette 0為透明，256色
        List<Integer> palette = new ArrayList<>();
        // Index 0 is seeded with the reserved color first. Every pixel the quantizer maps to
        // 0xFF00FF00 is therefore written as index 0, which is the transparent index used by the
        // graphic control extension.
        colorMap.put(transparentColor, (byte) 0);
        palette.add(transparentColor);
        
        for (int m=0; m<quantized.length; ++m) {
            for (int n=0; n<quantized[m].length; ++n) {
                int c = quantized[m][n] ;
                if(!colorMap.containsKey(c)) {
                    byte index = (byte)palette.size();
                    colorMap.put(c, index);
                    palette.add(c);
                }
            }
        }
        
        // 避免透明顏色與不透明顏色相同
        for (int i = 1; i < palette.size(); i++) {
            if(palette.get(i)==transparentColor){
                int newColor = 0xFF00FE00; // ARGB
                palette.set(i, newColor);
                colorMap.remove(transparentColor);
                colorMap.put(newColor, (byte) i);
                LOG.d("GifEncoder", "Transparency color conflict detected. Changed 0xFF00FF00 to 0xFF00FE00");
            }
        }

        //color table array  RGB/3 (int)
        colorTab = new byte[Math.min(palette.size() * 3, 768)];
        for (int i = 0; i < palette.size() && i<256; i++) {
            int color = palette.get(i);
            colorTab[i * 3] = (byte)((color>>16) & 0xFF);
            colorTab[i * 3 + 1] = (byte)((color>>8) & 0xFF);
            colorTab[i * 3 + 2] = (byte)(color & 0xFF);
        }
        
        pos = 0;

        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                Byte index = colorMap.get(quantized[x][y]);
                // Indexes above 127 are stored as negative bytes; masking with 0xff restores
                // 0..255 before usedEntry is indexed.
                int indexInt = index != null ? (index.byteValue() & 0xff) : 0;
                usedEntry[indexInt] = true;
                indexedPixels[pos] = (byte)indexInt;
                pos++;
            }
        }

        // palSize 7 declares 2^(7+1) = 256 table entries, and writePalette pads colorTab to 768
        // bytes, so the written table always matches.
        colorDepth = 8;
        palSize = 7;

        // index 0 is reserved for the transparent color
        transIndex = 0;
    }

    /**
     * Returns index of palette color closest to c
     */
    protected int findClosest(int c) {
        if (colorTab == null)
            return -1;
        int r = (c >> 16) & 0xff;
        int g = (c >> 8) & 0xff;
        int b = (c >> 0) & 0xff;
        int minpos = 0;
        // 256^3 exceeds the largest possible distance, 3 * 255^2 = 195075. Entries not marked in
        // usedEntry are skipped, and 0 is returned if none are marked.
        int dmin = 256 * 256 * 256;
        int len = colorTab.length;

        for (int i = 0; i < len; ) {
            // The byte offset divided by 3 is the palette index.
            int index = i / 3;
            int dr = r - (colorTab[i++] & 0xff);
            int dg = g - (colorTab[i++] & 0xff);
            int db = b - (colorTab[i++] & 0xff);
            int d = dr * dr + dg * dg + db * db;
            if (usedEntry[index] && (d < dmin)) {
                dmin = d;
                minpos = index;
            }
        }

        return minpos;
    }

    /**
     * Extracts image pixels into byte array pixels
     * (removes alphachannel from ARGB)
     */
    protected byte[] getImagePixels(Bitmap image) {
        int w = image.getWidth();
        int h = image.getHeight();
        boolean imgSizeSame = w == width && h == height;
        // Frames of another size are drawn at the origin into a width x height RGB_565 bitmap.
        // They are cropped or padded and reduced to 5/6/5 bits per channel, while same-size frames
        // keep 8 bits per channel.
        if (!imgSizeSame) {
            // create new image with right size/format
            Bitmap temp
                    = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            // 將原圖片的資料更新到重設大小後的圖片
            Canvas canvas = new Canvas(temp);
            canvas.drawBitmap(image, 0, 0, new Paint());
            image = temp; // 改了大小、顏色的圖
        }
        int pixIdx = 0;
        int img[] = getImageData(image);
        byte pixels[] = new byte[img.length * 3];
        // The alpha byte is dropped; only R, G and B are kept.
        for (int i : img) {
            // RGB order, as read by analyzePixels
            pixels[pixIdx++] = (byte) ((i >> 16) & 0xFF);
            pixels[pixIdx++] = (byte) ((i >> 8) & 0xFF);
            pixels[pixIdx++] = (byte) (i & 0xFF);
        }
        return pixels;
    }


    /**
     * Get the image data
     */
    protected int[] getImageData(Bitmap image) {
        int w = image.getWidth();
        int h = image.getHeight();
        int[] pixels = new int[w * h];
        image.getPixels(pixels, 0, w, 0, 0, w, h);
        return pixels;
    }

    /**
     * Writes Graphic Control Extension
     */
    protected void writeGraphicCtrlExt() throws IOException {
        out.write(0x21); // extension introducer
        out.write(0xf9); // graphic control label
        out.write(4); // block size
        int transp;
        int disp;
        // Only whether a transparent color was set matters; its value is never compared. The index
        // made transparent is transIndex, always 0 after analyzePixels.
        if (transparent == -1) {
            transp = 0;
            disp = 0; // dispose = no action
        } else {
            transp = 1;
            disp = 2; // force clear if using transparent color
        }
        if (dispose >= 0) {
            // Only the low three bits are kept, so codes above 7 wrap.
            disp = dispose & 7; // user override
        }
        // Moves the disposal code into bits 2-4 of the packed byte. A transparent color with the
        // default disposal gives 0x08 | 0x01 = 0x09.
        disp <<= 2;

        // packed fields
        out.write(0 | // 1:3 reserved
                disp | // 4:6 disposal
                0 | // 7 user input - 0 = none
                transp); // 8 transparency flag

        writeShort(delay); // delay x 1/100 sec
        out.write(transIndex); // transparent color index
        out.write(0); // block terminator
    }

    /**
     * Writes Image Descriptor
     */
    protected void writeImageDesc() throws IOException {
        // Later frames declare a local table of the same 256 entries, packed as 0x87.
        out.write(0x2c); // image separator
        writeShort(x);
        writeShort(y);
        writeShort(width); // image size
        writeShort(height);

        // packed fields
        if (firstFrame) {
            // no LCT - GCT is used for first (or only) frame
            out.write(0);
        } else {
            // specify normal LCT
            out.write(0x80 | // 1 local color table 1=yes
                      0 | // 2 interlace - 0=no
                      0 | // 3 sorted - 0=no
                      0 | // 4-5 reserved
                      palSize); // 6-8 size of color table
        }
    }

    /**
     * Writes Logical Screen Descriptor
     */
    protected void writeLSD() throws IOException {
        // logical screen size
        writeShort(width);
        writeShort(height);
        // packed fields
        out.write((0x80 | // 1   global color table flag = 1 (gct used)
                0x70 | // 2-4 color resolution = 7
                0x00 | // 5   gct sort flag = 0
                palSize)); // 6-8 gct size

        out.write(0); // background color index
        out.write(0); // pixel aspect ratio - assume 1:1
    }

    /**
     * Writes Netscape application extension to define
     * repeat count
     */
    protected void writeNetscapeExt() throws IOException {
        out.write(0x21); // extension introducer
        out.write(0xff); // app extension label
        out.write(11); // block size
        writeString("NETSCAPE2.0"); // app id + auth code
        out.write(3); // sub-block size
        out.write(1); // loop sub-block id
        writeShort(repeat); // loop count (extra iterations, 0=repeat forever)
        out.write(0); // block terminator
    }


    /**
     * Writes color table
     */
    protected void writePalette() throws IOException {
        out.write(colorTab, 0, colorTab.length);
        // Pads to the 768 bytes declared by palSize 7; a 40-color table writes 120 bytes and then
        // 648 zeros.
        int n = (3 * 256) - colorTab.length;
        for (int i = 0; i < n; i++) {
            out.write(0);
        }
    }

    /**
     * Writes Image Data
     */
    protected void writePixels() throws IOException {
        LZWEncoder encoder = new LZWEncoder(width, height, indexedPixels, colorDepth);
        encoder.encode(out);
    }

    /**
     * indexed pixels data
     */
    protected byte[] indexedPixels;

    /**
     * number of bit planes in the color table
     */
    protected int colorDepth;

    /**
     * Writes least significant byte (LSB) first, MSB second
     */
    protected void writeShort(int value) throws IOException {
        // Little-endian, truncated to 16 bits: 320 is written as 0x40, 0x01.
        out.write(value & 0xff);
        out.write((value >> 8) & 0xff);
    }

    /**
     * Writes byte strings
     */
    protected void writeString(String s) throws IOException {
        for (int i = 0; i < s.length(); i++) {
            // Only the low 8 bits of each char are written, which is enough for the ASCII tags
            // used here.
            out.write((byte) s.charAt(i));
        }
    }
}
