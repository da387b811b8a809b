package io.dorderia.gptdriver_lib.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.util.Base64;
import android.util.Log;
import android.util.Size;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

public class ScreenStabilityDetector {

    private static final String TAG = "ScreenStabilityDetector";
    
    /**
     * Result object for waitForStableScreenshot method
     */

    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    @Data
    public static class StabilityResult {

        /**
         * Whether the screen was detected as stable (true) or timed out (false)
         */
        private boolean stable;
        
        /**
         * The base64 encoded screenshot that was captured
         */
        private String originalScreenshotBase64;

        /**
         * Converts the base64 screenshot to a Bitmap object
         * @return Bitmap object of the original screenshot
         */
        public Bitmap getOriginalScreenshot() {
            // Null when no capture succeeded before the timeout.
            if (originalScreenshotBase64 == null) {return null;}
            
            // Decodes again on every call, returning a new Bitmap each time.
            byte[] decodedBytes = Base64.decode(originalScreenshotBase64, Base64.NO_WRAP);
            return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
        }
    }
    
    /**
     * Interface for capturing screenshots
     */
    public interface ScreenshotCapture {
        /**
         * Captures a screenshot and returns the base64 encoded image data
         * @return Base64 encoded image data
         * @throws Exception if screenshot capture fails
         */
        String captureBase64() throws Exception;
    }
    
    /**
     * Waits for a stable screenshot by repeatedly capturing screenshots until they match
     * within the specified tolerance or until the timeout is reached.
     * 
     * For performance reasons, screenshots are downscaled before comparison. The final screenshot
     * returned is always the original resolution.
     * 
     * @param maxTimeoutSec Maximum time to wait for stability in seconds
     * @param intervalSec Time between screenshot captures in seconds
     * @param tolerance Percentage of pixels that can differ while still considering images identical (0.0-1.0)
     * @param pixelThreshold The minimum RGB difference (0-255) for a pixel to be considered different (0 for exact match)
     * @param downscaleWidth Width to downscale screenshots to for comparison (default: 600)
     * @param downscaleHeight Height to downscale screenshots to for comparison (default: 600)
     * @return StabilityResult containing stability status and the original (full-size) screenshot
     */
    public static StabilityResult waitForStableScreenshot(
            ScreenshotCapture capture, 
            float maxTimeoutSec, 
            float intervalSec, 
            float tolerance, 
            int pixelThreshold,
            int downscaleWidth,
            int downscaleHeight) {
        
        long startTime = System.currentTimeMillis();
        // With the defaults, 5.0 s gives 5000 ms and 0.01 s gives about 10 ms. A timeout of 0
        // skips the loop and returns unstable with a null screenshot.
        long maxTimeoutMillis = (long)(maxTimeoutSec * 1000);
        long intervalMillis = (long)(intervalSec * 1000);
        
        Bitmap previousDownsampledImage = null;
        String lastScreenshotBase64 = null;
        Size downscaleSize = new Size(downscaleWidth, downscaleHeight);
        
        while (System.currentTimeMillis() - startTime < maxTimeoutMillis) {
            try {
                // Capture screenshot
                String screenshotBase64 = capture.captureBase64();
                // Recorded before decoding, so the timeout result holds the latest capture even if
                // decoding it failed.
                lastScreenshotBase64 = screenshotBase64;
                
                // Convert base64 to Bitmap
                byte[] decodedBytes = Base64.decode(screenshotBase64, Base64.NO_WRAP);
                Bitmap screenshot = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
                
                // Downscale for comparison
                Bitmap downsampledImage = scaleBitmap(screenshot, downscaleSize);
                screenshot.recycle();
                
                // Compare with previous screenshot if available
                if (previousDownsampledImage != null) {
                    boolean isSimilar = areBitmapsSimilar(previousDownsampledImage, downsampledImage, tolerance, pixelThreshold);
                    
                    if (isSimilar) {
                        // The delay in the finally block still runs before this return, so success
                        // also waits one interval.
                        previousDownsampledImage.recycle();
                        downsampledImage.recycle();
                        
                        // Return success with original screenshot
                        return StabilityResult.builder()
                                .stable(true)
                                .originalScreenshotBase64(screenshotBase64)
                                .build();
                    }
                }
                
                // Clean up and save current as previous
                if (previousDownsampledImage != null) {
                    previousDownsampledImage.recycle();
                }
                // Ownership passes to previousDownsampledImage; each frame is compared only with
                // the one just before it.
                previousDownsampledImage = downsampledImage;
                
            } catch (Exception e) {
                // A failed capture or decode is only logged; the loop keeps trying until the
                // timeout.
                Log.e(TAG, "Error capturing or processing screenshot", e);
            } finally {
                // Wait before next check
                Helpers.delay((int)intervalMillis);
            }
        }
        
        // Clean up
        if (previousDownsampledImage != null && !previousDownsampledImage.isRecycled()) {
            previousDownsampledImage.recycle();
        }
        
        // Return timeout result with last captured screenshot
        return StabilityResult.builder()
                .stable(false)
                .originalScreenshotBase64(lastScreenshotBase64)
                .build();
    }
    
    /**
     * Convenience method using a NativeActionsHandler for screenshot capture
     */
    public static StabilityResult waitForStableScreenshotWithHandler(
            NativeActionsHandler handler, 
            float maxTimeoutSec, 
            float intervalSec, 
            float tolerance, 
            int pixelThreshold,
            int downscaleWidth,
            int downscaleHeight) {
        
        return waitForStableScreenshot(
                handler::takeScreenshot,
                maxTimeoutSec, 
                intervalSec, 
                tolerance, 
                pixelThreshold,
                downscaleWidth,
                downscaleHeight
        );
    }

    public static StabilityResult waitForStableScreenshotWithHandler(NativeActionsHandler handler) {
        // Defaults: 5 s timeout, about 10 ms interval, exact pixel match. With 600x600 there are
        // 360000 pixels, and 0.00001 of that is 3.6, so at most 3 pixels may differ.
        return waitForStableScreenshotWithHandler(handler, 5.0f, 0.01f, 0.00001f, 0, 600, 600);
    }
    
    /**
     * Scales a bitmap to the specified dimensions
     * 
     * @param source Source bitmap to scale
     * @param targetSize Target dimensions
     * @return Scaled bitmap
     */
    private static Bitmap scaleBitmap(Bitmap source, Size targetSize) {
        // Scales to the exact target size without keeping the aspect ratio. For example, 1080x2400
        // to 600x600 uses factors of about 0.556 and 0.25.
        Matrix matrix = new Matrix();
        float scaleWidth = (float)targetSize.getWidth() / source.getWidth();
        float scaleHeight = (float)targetSize.getHeight() / source.getHeight();
        matrix.postScale(scaleWidth, scaleHeight);
        
        // filter=false samples the nearest pixel instead of blending neighbours.
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, false);
    }

    private static boolean areBitmapsSimilar(Bitmap bitmap1, Bitmap bitmap2, float tolerance, int pixelThreshold) {
        // Bitmaps of different sizes never count as similar.
        if (bitmap1.getWidth() != bitmap2.getWidth() || bitmap1.getHeight() != bitmap2.getHeight()) {
            return false;
        }
        
        final int width = bitmap1.getWidth();
        final int height = bitmap1.getHeight();
        final int totalPixels = width * height;
        int differentPixels = 0;
        
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                int pixel1 = bitmap1.getPixel(x, y);
                int pixel2 = bitmap2.getPixel(x, y);
                
                int r1 = Color.red(pixel1);
                int g1 = Color.green(pixel1);
                int b1 = Color.blue(pixel1);
                
                int r2 = Color.red(pixel2);
                int g2 = Color.green(pixel2);
                int b2 = Color.blue(pixel2);
                
                // A pixel counts as different when any one colour channel differs by more than
                // pixelThreshold. Alpha is ignored. A threshold of 0 counts any change.
                if (Math.abs(r1 - r2) > pixelThreshold || 
                    Math.abs(g1 - g2) > pixelThreshold || 
                    Math.abs(b1 - b2) > pixelThreshold) {
                    differentPixels++;
                }
            }
        }
        
        float diffRatio = (float)differentPixels / totalPixels;
        // Inclusive, so a ratio exactly equal to tolerance still counts as similar.
        return diffRatio <= tolerance;
    }
    
}
