/*
 * Drives NativeActionsHandler through UiDevice on a ScreenFixture screen. A W3C tap payload must
 * press the button, and the screenshot the handler returns, a Base64 PNG, must show the green
 * result. Malformed payloads must fail with one of the handler's known messages.
 */
package io.dorderia.gptdriver_lib.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.uiautomator.UiDevice;

import io.dorderia.gptdriver_lib.ScreenFixture;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class NativeActionsHandlerTest {
    /**
     * JSONObject's parser accepts the single quotes. The x is text with a fraction, so the handler
     * must read numbers given as strings, and the tap near 160 by 100 must reach the button.
     */
    private static final String TAP = "{'actions':[{'type':'pointer','actions':[{'type':'pointerMove','x':'160.7','y':100},"
            + "{'type':'pointerDown','button':0},{'type':'pause','duration':100},{'type':'pointerUp','button':0}]}]}";

    private final NativeActionsHandler handler =
            new NativeActionsHandler(UiDevice.getInstance(InstrumentationRegistry.getInstrumentation()));

    @Test
    public void tapPayloadActsAndScreenshotShowsIt() throws Exception {
        ScreenFixture screen = new ScreenFixture();
        handler.executeCommand(new JSONObject(TAP));

        byte[] png = Base64.decode(handler.takeScreenshot(), Base64.NO_WRAP);
        Bitmap screenshot = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(320, screenshot.getWidth());
        // Pixel 160 400 is in the touch area, which shows the root background.
        assertEquals(ScreenFixture.GREEN, screenshot.getPixel(160, 400));
    }

    @Test
    public void unreadablePayloadsFail() {
        // A wheel group, a pointer sequence with no pointerMove and two pauses, and a body without
        // actions.
        String[] payloads = {
                "{'actions':[{'type':'wheel','actions':[]}]}",
                "{'actions':[{'type':'pointer','actions':[{'type':'pointerDown'},{'type':'pause'},{'type':'pause'},{'type':'pointerUp'}]}]}",
                "{'steps':[]}",
        };
        for (String payload : payloads) {
            RuntimeException error = assertThrows(RuntimeException.class, () -> handler.executeCommand(new JSONObject(payload)));
            // Each message is checked against all three alternatives, not only against the one for
            // its own payload.
            assertTrue(error.getMessage(), error.getMessage().matches("(Unsupported action group type: wheel"
                    + "|Error executing pointer actions: Unrecognized pointer actions pattern"
                    + "|Failed to parse command data: .*)"));
        }
    }
}
