/*
 * Runs the driver end to end. A ScreenFixture screen is shown, and a MockWebServer answered by
 * TestServiceStub plays the service. A GptDriver pointed at that server runs steps, an assertion
 * and an extraction, then closes the session as successful. The printed field text and background
 * colour show what the steps did.
 */
package io.dorderia.gptdriver_lib;

import android.graphics.drawable.ColorDrawable;

import io.dorderia.gptdriver_lib.types.GptDriverConfig;
import io.dorderia.gptdriver_lib.types.Platform;
import io.dorderia.gptdriver_lib.types.ServerSessionInitConfig;

import java.util.List;

import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLog;

import testservice.TestServiceStub;

/**
 * How an instrumented test uses the driver, run here under Robolectric against the stand-in for
 * the test service (stubs/). Run it with: mvn test -Dtest=GptDriverExample
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class GptDriverExample {

    @Test
    public void tapTypeCheckAndExtract() throws Exception {
        // Sends Robolectric's log output to the console, so driver logs appear beside the printed
        // results.
        ShadowLog.stream = System.out;
        ScreenFixture screen = new ScreenFixture();
        try (MockWebServer service = new MockWebServer()) {
            service.setDispatcher(new TestServiceStub());
            service.start();

            GptDriver driver = new GptDriver(GptDriverConfig.builder()
                    .apiKey("example-key")
                    .severConfig(GptDriverConfig.ServerConfig.builder()
                            .device(new ServerSessionInitConfig(Platform.Android, "Robolectric", "15"))
                            .url(service.url("/").toString().replaceAll("/$", ""))
                            .build())
                    .build());

            // The tap hits the button, which turns the background green; the assertion and
            // extraction below read that colour at 160 400.
            driver.execute("tap 160 100; type hello from the example");
            driver.assertCondition("colour at 160 400 is #00C800");
            System.out.println("Assertion passed: colour at 160 400 is #00C800");
            System.out.println("Extracted: " + driver.extract(List.of("colour at 160 400")));
            driver.setSessionStatus("success");

            System.out.println("Field shows: " + screen.field.getText());
            // Masking with 0xFFFFFF drops the alpha byte, so the green background 0xFF00C800
            // prints as #00C800.
            System.out.printf("Screen colour: #%06X%n", ((ColorDrawable) screen.root.getBackground()).getColor() & 0xFFFFFF);
        }
    }
}
