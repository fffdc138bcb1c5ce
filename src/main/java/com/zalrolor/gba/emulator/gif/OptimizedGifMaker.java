package com.zalrolor.gba.emulator.gif;

import android.content.Context;
import android.view.Display;
import android.view.WindowManager;

import com.swordfish.libretrodroid.ScreenshotInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * GIF maker that encodes frames on a background thread.
 * Uses frame difference analysis so unchanged pixels become transparent.
 */
public class OptimizedGifMaker {
    private final GifEncoder encoder;
    private final ExecutorService executorService;
    private final File file;
    private volatile int frameCount = 0;
    private volatile int currentDelay = 0;
    private volatile long lastInputTimestamp = 0;
    private volatile long lastOutputTimestamp = 0;
    private volatile boolean paused = false;
    private int minOutputIntervalMs = 0; // Minimum time between output frames (for frame rate limiting)
    
    // Store previous frame for difference analysis
    private byte[] previousPixels;
    private int previousStride;
    // The last frame taken. It is written once the next one arrives or close runs, when its
    // duration is known.
    private byte[] pendingPixels;
    
    // Marker color for transparent/unchanged pixels
    private static final int UNCHANGED_MARKER_RGB = 0x00FF00; // Green
    private static final int BYTES_PER_PIXEL = 2; // RGB565

    public OptimizedGifMaker(Context context, File file) {
        this.file = file;
        encoder = new GifEncoder();
        
        // Lower value = better quality
        encoder.setQuality(1);
        
        // Get device refresh rate to derive the frame rate
        float refreshRate = 60.0f;
        try {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            refreshRate = display.getRefreshRate();
        } catch (Exception e) {
            // Use default if unable to get refresh rate
        }
        
        // Set frame rate to half of refresh rate, capped at 30fps
        int targetFps = (int) Math.min(refreshRate / 2.0f, 30.0f);
        setFrameRate(targetFps);
        
        // A single worker thread runs frames and the final close task strictly in submission
        // order. The daemon flag keeps it from holding the process open.
        executorService = Executors.newSingleThreadExecutor(r -> {
            Thread thread = new Thread(r, "GifMaker");
            thread.setDaemon(true);
            return thread;
        });
        
        try {
            encoder.start(new FileOutputStream(file));
        } catch (FileNotFoundException e) {
            // Handle error silently
        }
    }
    
    /**
     * Pause frame recording (without stopping the GIF recording)
     */
    public void pause() {
        paused = true;
    }
    
    /**
     * Resume frame recording
     */
    public void resume() {
        // Initialize lastInputTimestamp to now when resuming
        if (paused) {
            synchronized (this) {
                // Restarting the clock here keeps the paused interval out of the first delay after
                // resume.
                lastInputTimestamp = System.currentTimeMillis();
            }
            paused = false;
        }
    }
    
    /**
     * Check if recording is currently paused
     */
    public boolean isPaused() {
        return paused;
    }

    public void addFrame(ScreenshotInfo screenshotInfo) {
        // Paused frames are dropped before the timestamp is touched, so the paused time is never
        // measured as a delay.
        if (screenshotInfo == null || paused) return;
        
        // Record current time when screenshot arrives
        long currentTimestamp = System.currentTimeMillis();
        
        // Calculate delay based on when screenshot actually arrived, not when we add frame
        int actualDelay = 0;
        
        synchronized (this) {
            // If this is NOT the first frame, calculate delay from previous frame
            if (lastInputTimestamp != 0) {
                // The delay is measured on the calling thread before queuing, so encoding time on
                // the worker does not stretch the playback timing.
                actualDelay = (int) (currentTimestamp - lastInputTimestamp);
                if (actualDelay < 0) actualDelay = 0;
            }
            
            // Update last input timestamp (when screenshot arrived)
            lastInputTimestamp = currentTimestamp;
        }
        
        // Process the frame asynchronously, passing the calculated delay
        int finalActualDelay = actualDelay;
        synchronized (this) {
            // A frame still arriving from the recorder after close() is dropped.
            if (!executorService.isShutdown()) executorService.submit(() -> processFrame(screenshotInfo, finalActualDelay));
        }
    }

    private void processFrame(ScreenshotInfo screenshotInfo, int actualDelay) {
        if (screenshotInfo == null) return;

        byte[] newPixels = screenshotInfo.getPixels();
        int width = screenshotInfo.getWidth();
        int height = screenshotInfo.getHeight();
        int stride = screenshotInfo.getStride();
        
        synchronized (this) {
            // First frame - kept whole, with no transparency
            if (frameCount == 0) {
                encoder.setSize(width, height);
                
                // Convert RGB565 to RGB888 for the encoder
                pendingPixels = rgb565ToRgb888(newPixels, width, height, stride);
                
                previousPixels = newPixels.clone();
                previousStride = stride;
                frameCount++;
                lastOutputTimestamp = System.currentTimeMillis();
                return;
            }

            // Check if frame is identical to previous frame
            if (isSameFrame(newPixels, previousPixels, width, height, stride, previousStride)) {
                // Frame is identical, just add the delay
                currentDelay += actualDelay;
                return;
            }
            
            // Check if we should limit output frame rate
            if (minOutputIntervalMs > 0 && lastOutputTimestamp > 0) {
                long timeSinceLastOutput = System.currentTimeMillis() - lastOutputTimestamp;
                if (timeSinceLastOutput < minOutputIntervalMs) {
                    // Too soon since last output frame, accumulate delay and skip
                    currentDelay += actualDelay;
                    return;
                }
            }

            // Frame is different, so the pending frame's time on screen is now known
            int closeDelay = currentDelay + actualDelay;
            currentDelay = 0;
            
            // Set delay for the pending frame
            if (closeDelay > 0) {
                encoder.setDelay(closeDelay);
            } else {
                // If no time was measured, a fixed delay of 50 is used so the frame is not written
                // with a zero delay.
                encoder.setDelay(50);
            }
            // Try to add the pending frame first
            if (!encoder.addFrame(pendingPixels)) {
                return; // Failed to add frame, DO NOT update tracking
            }

            // Set transparent color to green marker
            encoder.setTransparent(UNCHANGED_MARKER_RGB);
            // Disposal method 1 leaves this frame on screen, so the transparent marker pixels in
            // the next frame show the previous image through. Without it, unchanged areas would
            // not render correctly.
            encoder.setDispose(1); // Leave this frame in place under the next one

            // Create difference frame with green marker for unchanged pixels
            pendingPixels = createDifferencePixels(newPixels, width, height, stride,
                    previousPixels, previousStride);
            
            // ONLY update tracking variables AFTER successful add
            previousPixels = newPixels.clone();
            previousStride = stride;
            frameCount++;
            lastOutputTimestamp = System.currentTimeMillis();
        }
    }

    /**
     * Checks if two frames are identical.
     */
    private boolean isSameFrame(byte[] newPixels, byte[] oldPixels, 
                                int width, int height, int newStride, int oldStride) {
        // Buffers of different lengths count as a change without comparing any pixels.
        if (newPixels.length != oldPixels.length) return false;
        
        for (int y = 0; y < height; y++) {
            // Stride is counted in pixels and each pixel takes 2 bytes. With a stride of 256, row
            // y starts at byte y * 512.
            int newRowOffset = y * newStride * BYTES_PER_PIXEL;
            int oldRowOffset = y * oldStride * BYTES_PER_PIXEL;
            
            for (int x = 0; x < width; x++) {
                int newIdx = newRowOffset + x * BYTES_PER_PIXEL;
                int oldIdx = oldRowOffset + x * BYTES_PER_PIXEL;
                
                if (newPixels[newIdx] != oldPixels[oldIdx] || 
                    newPixels[newIdx + 1] != oldPixels[oldIdx + 1]) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Converts RGB565 pixels to RGB888 format for GIF encoder.
     */
    private byte[] rgb565ToRgb888(byte[] rgb565, int width, int height, int stride) {
        // The output is packed tightly at width * height * 3 bytes, and any stride padding is
        // dropped.
        byte[] rgb888 = new byte[width * height * 3];
        int outIdx = 0;
        
        for (int y = 0; y < height; y++) {
            int rowOffset = y * stride * BYTES_PER_PIXEL;
            for (int x = 0; x < width; x++) {
                int idx = rowOffset + x * BYTES_PER_PIXEL;
                
                // Read RGB565 pixel (little-endian)
                int pixel = (rgb565[idx] & 0xFF) | ((rgb565[idx + 1] & 0xFF) << 8);
                
                // Extract RGB565 components
                int r5 = (pixel >> 11) & 0x1F;
                int g6 = (pixel >> 5) & 0x3F;
                int b5 = pixel & 0x1F;
                
                // Expand to 8-bit using accurate conversion
                // R5 -> R8: (r5 * 255) / 31 = (r5 * 255 + 15) / 31 for rounding
                int r8 = convertR5ToR8(r5);
                int g8 = convertG6ToG8(g6);
                int b8 = convertB5ToB8(b5);
                
                rgb888[outIdx++] = (byte) r8;
                rgb888[outIdx++] = (byte) g8;
                rgb888[outIdx++] = (byte) b8;
            }
        }
        
        return rgb888;
    }
    
    /**
     * Creates a difference frame where unchanged pixels are marked with green color.
     */
    private byte[] createDifferencePixels(byte[] newPixels, int width, int height, 
                                           int newStride, byte[] oldPixels, int oldStride) {
        byte[] diffPixels = new byte[width * height * 3];
        int outIdx = 0;
        
        for (int y = 0; y < height; y++) {
            int newRowOffset = y * newStride * BYTES_PER_PIXEL;
            int oldRowOffset = y * oldStride * BYTES_PER_PIXEL;
            
            for (int x = 0; x < width; x++) {
                int newIdx = newRowOffset + x * BYTES_PER_PIXEL;
                int oldIdx = oldRowOffset + x * BYTES_PER_PIXEL;
                
                // Read current pixel (RGB565)
                int newPixel = (newPixels[newIdx] & 0xFF) | ((newPixels[newIdx + 1] & 0xFF) << 8);
                int oldPixel = (oldPixels[oldIdx] & 0xFF) | ((oldPixels[oldIdx + 1] & 0xFF) << 8);
                
                // The full 16-bit values are compared, so a change in any single channel writes
                // the new color.
                if (newPixel == oldPixel) {
                    // Pixel unchanged - mark as green
                    diffPixels[outIdx++] = (byte) 0x00; // R
                    diffPixels[outIdx++] = (byte) 0xFF; // G
                    diffPixels[outIdx++] = (byte) 0x00; // B
                } else {
                    // Pixel changed - use new color
                    int r5 = (newPixel >> 11) & 0x1F;
                    int g6 = (newPixel >> 5) & 0x3F;
                    int b5 = newPixel & 0x1F;
                    
                    int r8 = convertR5ToR8(r5);
                    int g8 = convertG6ToG8(g6);
                    int b8 = convertB5ToB8(b5);
                    // Pure green is the marker; one step darker keeps the changed pixel opaque.
                    if (r8 == 0 && g8 == 0xFF && b8 == 0) g8 = 0xFE;
                    
                    diffPixels[outIdx++] = (byte) r8;
                    diffPixels[outIdx++] = (byte) g8;
                    diffPixels[outIdx++] = (byte) b8;
                }
            }
        }
        
        return diffPixels;
    }

    // Accurate color conversion with rounding
    private int convertR5ToR8(int r5) {
        // (r5 * 255 + 15) / 31 provides proper rounding
        return (r5 * 255 + 15) / 31;
    }
    
    /**
     * For example, 63 maps to 255 and 32 maps to 8191 / 63 = 130. On the red and blue channels, 31
     * maps to 255 and 16 maps to 132.
     */
    private int convertG6ToG8(int g6) {
        // (g6 * 255 + 31) / 63 provides proper rounding
        return (g6 * 255 + 31) / 63;
    }
    
    private int convertB5ToB8(int b5) {
        // (b5 * 255 + 15) / 31 provides proper rounding
        return (b5 * 255 + 15) / 31;
    }

    public void setDelay(int delay) {
        encoder.setDelay(delay);
    }

    public void setRepeat(int repeat) {
        encoder.setRepeat(repeat);
    }
    
    public void setFrameRate(float fps) {
        encoder.setFrameRate(fps);
        // Calculate minimum output interval from frame rate
        if (fps > 0) {
            // For example, 30 fps gives 33 ms. An fps of 0 or less turns rate limiting off.
            minOutputIntervalMs = (int) (1000.0f / fps);
        } else {
            minOutputIntervalMs = 0;
        }
    }
    
    /**
     * Sets the color quantization quality (lower is better quality but slower).
     * @param quality Quality level (default is 1)
     */
    public void setQuality(int quality) {
        encoder.setQuality(quality);
    }

    public void close() {
        close(null);
    }

    public void close(Runnable onComplete) {
        executorService.submit(() -> {
            synchronized (this) {
                // Finalize any remaining delay
                long currentTimestamp = System.currentTimeMillis();
                // The pending frame is given the time from the last arrival up to close, plus any
                // delay carried from skipped frames, and is written last.
                long lastDelay = lastInputTimestamp > 0 ? (currentTimestamp - lastInputTimestamp) : 0;
                if (lastDelay < 0) lastDelay = 0;
                
                int finalDelay = currentDelay + (int) lastDelay;
                if (finalDelay > 0) {
                    encoder.setDelay(finalDelay);
                    currentDelay = 0;
                }
                if (pendingPixels != null) encoder.addFrame(pendingPixels);
            }
            
            // This runs after every queued frame, because the executor has only one thread.
            encoder.finish();
            
            if (onComplete != null) {
                onComplete.run();
            }
        });
        
        // This blocks the caller for up to 120 seconds while queued frames are encoded. onComplete
        // runs on the GifMaker thread, not on the caller's thread.
        synchronized (this) {
            executorService.shutdown();
        }
        try {
            if (!executorService.awaitTermination(120, TimeUnit.SECONDS)) {
                executorService.shutdownNow();
            }
        } catch (InterruptedException e) {
            executorService.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }
    
    public File getFile() {
        return file;
    }
    
    public int getFrameCount() {
        return frameCount;
    }
}
