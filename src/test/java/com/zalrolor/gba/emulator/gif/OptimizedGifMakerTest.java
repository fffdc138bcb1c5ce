/*
 * Records two 240x160 RGB565 frames through OptimizedGifMaker and decodes the file with the JDK's
 * ImageIO GIF reader. The first frame is random colours from a fixed palette, and the second
 * differs only in its top row. The test expects exactly two images and a first-frame delay
 * covering the wait between frames. It also expects an exact first image and a second image that
 * holds only the changed pixels, with the rest transparent. screenshot packs pixels into the byte
 * form the maker takes, and argb gives the colour a decoded pixel should have.
 */
package com.zalrolor.gba.emulator.gif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.swordfish.libretrodroid.ScreenshotInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;

@RunWith(RobolectricTestRunner.class)
public class OptimizedGifMakerTest {
    // RGB565 colours whose 8-bit expansion is exact (0 or 255 per channel); green is the marker.
    private static final int[] RGB565 = {0xF800, 0x001F, 0xFFFF, 0x0000, 0xF81F, 0xFFE0, 0x07FF, 0x07E0};
    private static final int W = 240, H = 160;

    @Test(timeout = 60000)
    public void recordedGifDecodesBackToItsFrames() throws Exception {
        int[] first = new int[W * H], second = new int[W * H];
        // Seed 1 makes the random frame the same on every run.
        Random random = new Random(1);
        for (int i = 0; i < first.length; i++) {
            first[i] = RGB565[random.nextInt(RGB565.length)];
            // Only the top row (i < W) gets a stripe of 7-pixel runs, using entry (i / 7) % 8; for
            // example, i = 15 gives entry 2, white. Where the stripe colour happens to equal the
            // random one, the pixel counts as unchanged.
            second[i] = i < W ? RGB565[(i / 7) % RGB565.length] : first[i];
        }
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "rec.gif");
        OptimizedGifMaker maker = new OptimizedGifMaker(RuntimeEnvironment.getApplication(), file);
        // The poll that follows waits until the maker has counted the first frame, so the 100 ms
        // pause is timed from it.
        maker.addFrame(screenshot(first));
        while (maker.getFrameCount() == 0) Thread.sleep(10);
        Thread.sleep(100); // past the output frame-rate limit
        maker.addFrame(screenshot(second));
        maker.close();

        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        reader.setInput(ImageIO.createImageInputStream(file));
        // Passing true makes the reader scan the whole stream, so a missing or extra frame fails
        // here.
        assertEquals(2, reader.getNumImages(true));
        // The first frame plays for the 100 ms until the second, not the default 3 hundredths.
        IIOMetadataNode gce = (IIOMetadataNode) ((IIOMetadataNode) reader.getImageMetadata(0)
                .getAsTree("javax_imageio_gif_image_1.0")).getElementsByTagName("GraphicControlExtension").item(0);
        // GIF delays are in hundredths of a second, so 100 ms is 10.
        assertTrue(Integer.parseInt(gce.getAttribute("delayTime")) >= 10);
        BufferedImage a = reader.read(0), b = reader.read(1);
        for (int i = 0; i < first.length; i++) {
            // Column i % W and row i / W undo the row-major index; for example, i = 245 is pixel
            // (5, 1).
            assertEquals(argb(first[i]), a.getRGB(i % W, i / W));
            // The second frame holds only the changed pixels; the rest is transparent.
            int pixel = b.getRGB(i % W, i / W);
            // A changed pure green pixel is one step darker than the marker.
            if (second[i] != first[i]) assertEquals(argb(second[i]) - (second[i] == 0x07E0 ? 0x100 : 0), pixel);
            else assertEquals(0, pixel >>> 24);
        }
    }

    private static ScreenshotInfo screenshot(int[] pixels) {
        byte[] bytes = new byte[pixels.length * 2];
        for (int i = 0; i < pixels.length; i++) {
            // Each pixel becomes two bytes with the low byte first; for example, 0xF800 gives 0x00
            // and then 0xF8.
            bytes[2 * i] = (byte) pixels[i];
            bytes[2 * i + 1] = (byte) (pixels[i] >> 8);
        }
        return new ScreenshotInfo(bytes, W, H, W);
    }

    /**
     * Any nonzero channel field maps to 255, which is exact only for the palette colours. For
     * example, 0xF81F has red and blue but a zero green field, so it gives 0xFFFF00FF.
     */
    private static int argb(int rgb565) {
        return 0xFF000000 | ((rgb565 >> 11) != 0 ? 0xFF0000 : 0)
                | ((rgb565 >> 5 & 0x3F) != 0 ? 0xFF00 : 0) | ((rgb565 & 0x1F) != 0 ? 0xFF : 0);
    }
}
