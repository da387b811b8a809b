/*
 * Tests ScreenStabilityDetector.waitForStableScreenshot with captures supplied as lambdas.
 * Identical frames count as stable, alternating frames time out, and a capture that throws is
 * tried again. All tests pass the same arguments through waitFor.
 */
package io.dorderia.gptdriver_lib.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenStabilityDetectorTest {
    /**
     * PNG is lossless, so decoding gives back the exact fill colour. NO_WRAP keeps the Base64 free
     * of line breaks, so the strings compare equal.
     */
    private static String png(int colour) {
        Bitmap bitmap = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    private static ScreenStabilityDetector.StabilityResult waitFor(ScreenStabilityDetector.ScreenshotCapture capture) {
        return ScreenStabilityDetector.waitForStableScreenshot(capture, 0.5f, 0.01f, 0f, 0, 20, 20);
    }

    @Test
    public void equalCapturesAreStable() {
        String red = png(Color.RED);
        ScreenStabilityDetector.StabilityResult result = waitFor(() -> red);

        assertTrue(result.isStable());
        assertEquals(red, result.getOriginalScreenshotBase64());
        assertEquals(Color.RED, result.getOriginalScreenshot().getPixel(5, 5));
    }

    @Test
    public void changingCapturesTimeOutWithTheLastOne() {
        String[] frames = {png(Color.RED), png(Color.BLUE)};
        AtomicInteger calls = new AtomicInteger();
        String[] last = new String[1];
        // Frames alternate red, blue, red by call count. last keeps whichever frame was returned
        // most recently, and the result must carry it.
        ScreenStabilityDetector.StabilityResult result = waitFor(() -> last[0] = frames[calls.getAndIncrement() % 2]);

        assertFalse(result.isStable());
        // More than two calls shows the detector kept capturing before giving up.
        assertTrue(calls.get() > 2);
        assertEquals(last[0], result.getOriginalScreenshotBase64());
    }

    @Test
    public void aFailedCaptureIsTriedAgain() {
        String green = png(Color.GREEN);
        AtomicInteger calls = new AtomicInteger();
        // Call 0 throws, calls 1 and 2 both return green, and the test expects stability after
        // exactly those three calls.
        ScreenStabilityDetector.StabilityResult result = waitFor(() -> {
            if (calls.getAndIncrement() == 0) {
                throw new IllegalStateException("no screen yet");
            }
            return green;
        });

        assertTrue(result.isStable());
        assertEquals(3, calls.get());
    }
}
