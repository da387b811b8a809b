/*
 * Exercises GptDriver against a MockWebServer whose requests go to TestServiceStub, with a
 * ScreenFixture screen as the device. Each test gets a fresh screen, server and driver, and
 * building the driver already posts the session create request. Checks read either the screen's
 * state or the JSON bodies the driver sent, which bodies() collects. answer() lets a test replace
 * the reply for one endpoint while other requests still reach TestServiceStub.
 */
package io.dorderia.gptdriver_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import io.dorderia.gptdriver_lib.types.GptDriverConfig;
import io.dorderia.gptdriver_lib.types.Platform;
import io.dorderia.gptdriver_lib.types.ServerSessionInitConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import testservice.TestServiceStub;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class GptDriverTest {
    /**
     * Pixel 160 400 shows the root background, which stays white until the button is tapped, so
     * WHITE holds on a fresh screen and BLACK does not.
     */
    private static final String WHITE = "colour at 160 400 is #FFFFFF";
    private static final String BLACK = "colour at 160 400 is #000000";

    private final MockWebServer service = new MockWebServer();
    private final TestServiceStub stub = new TestServiceStub();
    /**
     * takeRequest removes each request from the server's queue, so every request taken is kept
     * here; without this, a second bodies("/stop") call would find nothing.
     */
    private final List<RecordedRequest> recorded = new ArrayList<>();
    private ScreenFixture screen;
    private GptDriver driver;

    @Before
    public void openSession() throws Exception {
        screen = new ScreenFixture();
        service.setDispatcher(stub);
        service.start();
        driver = new GptDriver(config("test-key"));
    }

    @After
    public void stopService() throws IOException {
        service.shutdown();
    }

    private GptDriverConfig config(String apiKey) {
        // Strips the trailing slash from the server's root URL, so the base URL handed to the
        // driver ends with the port.
        return GptDriverConfig.builder()
                .apiKey(apiKey)
                .severConfig(GptDriverConfig.ServerConfig.builder()
                        .device(new ServerSessionInitConfig(Platform.iOS, "Pixel Test", "15"))
                        .url(service.url("").toString().replaceAll("/$", ""))
                        .build())
                .build();
    }

    /** The bodies of the requests the service received so far whose path ends with the suffix. */
    private List<JsonObject> bodies(String pathSuffix) throws InterruptedException {
        // A zero timeout makes takeRequest return null as soon as the queue is empty, so this
        // drains what has arrived without blocking.
        for (RecordedRequest request; (request = service.takeRequest(0, TimeUnit.SECONDS)) != null; ) {
            recorded.add(request);
        }
        List<JsonObject> bodies = new ArrayList<>();
        for (RecordedRequest request : recorded) {
            if (request.getPath().endsWith(pathSuffix)) {
                // Reading a clone leaves the recorded body intact, so a request kept in recorded
                // can be parsed again by a later call.
                bodies.add(JsonParser.parseString(request.getBody().clone().readUtf8()).getAsJsonObject());
            }
        }
        return bodies;
    }

    /** From now on the stand-in answers requests whose path ends with the suffix with this response. */
    private void answer(String pathSuffix, MockResponse response) {
        // Only matching paths get the fixed response, the same object each time; every other
        // request, session create included, still goes to TestServiceStub.
        service.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return request.getPath().endsWith(pathSuffix) ? response : stub.dispatch(request);
            }
        });
    }

    private int screenColour() {
        return ((ColorDrawable) screen.root.getBackground()).getColor();
    }

    @Test
    public void createSendsKeyAndDeviceToConfiguredServiceAndEmptyKeyFails() throws Exception {
        JsonObject create = bodies("/sessions/create").get(0);
        assertEquals("test-key", create.get("api_key").getAsString());
        JsonObject device = create.getAsJsonObject("device_config");
        assertEquals("Android", device.get("platform").getAsString());
        assertEquals("Pixel Test", device.get("device").getAsString());
        assertEquals("15", device.get("osVersion").getAsString());

        // TestServiceStub answers 401 to an empty api_key, and the constructor is expected to turn
        // that into an IOException.
        assertThrows(IOException.class, () -> new GptDriver(config("")));
    }

    @Test
    public void tapRunsTheButtonsClickHandler() throws Exception {
        driver.execute("tap 160 100");
        assertEquals(ScreenFixture.GREEN, screenColour());
    }

    @Test
    public void swipeReachesTheScreenFromStartToEnd() throws Exception {
        driver.execute("swipe 40 300 280 420");
        // The touch area logs only ACTION_DOWN and ACTION_UP with raw coordinates, so the expected
        // list holds the swipe's two ends and no moves.
        assertEquals(List.of("ACTION_DOWN 40 300", "ACTION_UP 280 420"), screen.events);
    }

    @Test
    public void stepsTakeOneRoundEachWithAFreshScreenshot() throws Exception {
        driver.execute("type hello; press enter; press back");

        assertEquals("hello", screen.field.getText().toString());
        assertEquals(List.of("key " + KeyEvent.KEYCODE_ENTER, "key " + KeyEvent.KEYCODE_BACK), screen.events);
        // TestServiceStub hands out one step per execute request and answers inProgress until the
        // last, so three steps mean three rounds. The first two screenshots differ because typing
        // changed the field.
        List<JsonObject> rounds = bodies("/execute");
        assertEquals(3, rounds.size());
        assertNotEquals(rounds.get(0).get("base64_screenshot"), rounds.get(1).get("base64_screenshot"));
    }

    @Test
    public void waitPausesForItsSeconds() throws Exception {
        long start = System.currentTimeMillis();
        driver.execute("wait 1");
        // One second of pause, then the fixed one-second gap after every round.
        assertTrue(System.currentTimeMillis() - start >= 2000);
        assertEquals(Color.WHITE, screenColour());

        // A command without data has nothing to perform, and the step still succeeds.
        answer("/execute", new MockResponse().setBody("{\"status\":\"success\",\"commands\":[{}],\"gptCommands\":[\"look\"]}"));
        driver.execute("look");
        // No stop request means the driver did not treat the step as failed.
        assertTrue(bodies("/stop").isEmpty());
    }

    @Test
    public void failedStepStopsTheSessionAsFailedAndThrowsTheServicesMessage() throws Exception {
        // When the stop fails as well, the step's own failure is still the one thrown.
        answer("/stop", new MockResponse().setResponseCode(500));
        // jump is no verb TestServiceStub knows, so its execute reply has status failed and the
        // command data Cannot read step: jump 3.
        RuntimeException stopFailed = assertThrows(RuntimeException.class, () -> driver.execute("jump 3"));
        assertTrue(stopFailed.getMessage(), stopFailed.getMessage().contains("Cannot read step: jump 3"));

        // TestServiceStub cleared the session's command on the failure, so the same step is read
        // again from its first part.
        service.setDispatcher(stub);
        RuntimeException error = assertThrows(RuntimeException.class, () -> driver.execute("jump 3"));

        assertTrue(error.getMessage(), error.getMessage().contains("Cannot read step: jump 3"));
        assertEquals("failed", bodies("/stop").get(0).get("status").getAsString());
    }

    @Test
    public void assertionsPassOnlyWhenAnsweredTrue() throws Exception {
        driver.assertCondition(WHITE);
        assertThrows(AssertionError.class, () -> driver.assertCondition(BLACK));
        assertThrows(AssertionError.class, () -> driver.assertCondition("the sky is blue"));

        AssertionError bulk = assertThrows(AssertionError.class,
                () -> driver.assertBulk(List.of(WHITE, BLACK, "the sky is blue")));
        // A question TestServiceStub cannot read gets no result and counts as failed; the message
        // lists the failures in input order. checkBulk instead leaves it out of its map.
        assertEquals("Failed assertions: " + BLACK + ", the sky is blue", bulk.getMessage());

        assertEquals(Map.of(WHITE, true, BLACK, false), driver.checkBulk(List.of(WHITE, BLACK, "the sky is blue")));
    }

    @Test
    public void extractGivesJsonValuesAndStatusReachesStop() throws Exception {
        driver.execute("tap 160 100");
        // After the tap the pixel is Color.rgb(0, 200, 0), which TestServiceStub formats as
        // #00C800. The version question matches no colour pattern, so it has no entry.
        assertEquals(Map.of("colour at 160 400", new JsonPrimitive("#00C800")),
                driver.extract(List.of("colour at 160 400", "the version number")));

        driver.setSessionStatus("success");
        assertEquals("success", bodies("/stop").get(0).get("status").getAsString());
        assertFalse(bodies("/stop").get(0).get("api_key").getAsString().isEmpty());
    }
}
