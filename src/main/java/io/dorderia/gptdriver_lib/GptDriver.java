/*
 * Drives an Android device through UiAutomator under the direction of a remote service.
 * Construction opens a session and stores its id, which every later request puts in its URL, so
 * other calls come after construction and before setSessionStatus, which clears the id. execute
 * loops: it takes a stable screenshot, posts it with the command, and performs the returned
 * actions until the status is no longer "inProgress". checkBulk and extract send one screenshot
 * with a list of questions and map the returned "results" object. Any failure inside execute marks
 * the session failed before rethrowing.
 */
package io.dorderia.gptdriver_lib;

import android.util.Log;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.uiautomator.UiDevice;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.dorderia.gptdriver_lib.types.Command;
import io.dorderia.gptdriver_lib.types.ExecuteResponse;
import io.dorderia.gptdriver_lib.types.GptDriverConfig;
import io.dorderia.gptdriver_lib.types.Platform;
import io.dorderia.gptdriver_lib.utils.Helpers;
import io.dorderia.gptdriver_lib.utils.HttpHandler;
import io.dorderia.gptdriver_lib.utils.NativeActionsHandler;
import io.dorderia.gptdriver_lib.utils.ScreenStabilityDetector;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class GptDriver {
    private static final String TAG = "GptDriver";
    private static final String GPT_DRIVER_BASE_URL = "https://api.testservice.example";
    private final HttpHandler httpHandler;
    private final NativeActionsHandler nativeActionsHandler;
    private final String apiKey;
    private final String deviceName;
    private final String platformVersion;
    private final String baseUrl;
    /**
     * Null until createGptDriverSession reads it from the create response, and null again after
     * setSessionStatus.
     */
    private String gptDriverSessionId = null;

    /**
     * Opens the session on the service at the config's url, with its device's name and version.
     */
    public GptDriver(GptDriverConfig config) throws Exception {
        // Every getter in the chain must return non-null, since severConfig and its device are
        // dereferenced before delegation.
        this(config.getApiKey(), config.getSeverConfig().getDevice().getDeviceName(),
                config.getSeverConfig().getDevice().getPlatformVersion(), config.getSeverConfig().getUrl());
    }

    public GptDriver(String apiKey, String deviceName, String platformVersion) throws Exception {
        this(apiKey, deviceName, platformVersion, GPT_DRIVER_BASE_URL);
    }

    private GptDriver(String apiKey, String deviceName, String platformVersion, String baseUrl) throws Exception {
        this.apiKey = apiKey;
        this.baseUrl = baseUrl;
        this.httpHandler = new HttpHandler(60);
        this.deviceName = deviceName;
        this.platformVersion = platformVersion;

        // Get instance of UiDevice
        UiDevice uiDevice = UiDevice.getInstance(InstrumentationRegistry.getInstrumentation());

        // Handler that performs the actions on the device
        this.nativeActionsHandler = new NativeActionsHandler(uiDevice);

        // The session is opened here, so a network or response failure makes the constructor throw
        // and no driver is returned.
        startSession();
    }

    public GptDriver(String apiKey) throws Exception {
        this(apiKey, "", "");
    }

    private void startSession() throws Exception {
        Log.i(TAG, ">> Starting session...");
        createGptDriverSession();
        Log.i(TAG, ">> Driver initialized");
        Log.i(TAG, ">> Session created. Monitor execution at: " + getSessionLink());
    }

    private void createGptDriverSession() throws IOException {
        Log.i(TAG, ">> Creating GPT Driver session...");

        // Map.of rejects null values, so apiKey, deviceName and platformVersion must all be
        // non-null or this throws before any request is sent.
        HashMap<String, Object> requestBodyMap = new HashMap<>(Map.of(
                "api_key", this.apiKey,
                "device_config", new HashMap<>(Map.of(
                        "platform", Platform.Android,
                        "device", this.deviceName,
                        "osVersion", this.platformVersion
                ))
        ));

        JsonObject response = this.httpHandler.post(this.baseUrl + "/sessions/create", requestBodyMap);
        // A reply without "sessionId" makes get return null and the chained getAsString throws.
        this.gptDriverSessionId = response.get("sessionId").getAsString();
    }

    private String getSessionLink() {
        // Built from the session id alone, so it points at the hosted dashboard even when a custom
        // baseUrl was configured.
        return "https://app.testservice.example/gpt-driver/sessions/" + this.gptDriverSessionId;
    }


    public void setSessionStatus(String status) throws IOException {
        Log.i(TAG, ">> Stopping session...");

        HashMap<String, Object> requestBodyMap = new HashMap<>(Map.of(
                "api_key", this.apiKey,
                "status", status
        ));

        this.httpHandler.post(this.baseUrl + "/sessions/" + this.gptDriverSessionId + "/stop", requestBodyMap);

        // Reached only if the post returned; if it throws, the old id is kept.
        this.gptDriverSessionId = null;
        Log.i(TAG, ">> Session stopped.");
    }

    // Sends the command to the SaaS API
    public void execute(String command) throws Exception {
        // Any failure surfaces as a RuntimeException, after the session has been marked failed.
        Log.i(TAG, ">> Executing command: " + command);
        gptHandler(command);
    }

    // Sends the command to the SaaS API
    public void assertCondition(String assertion) throws IOException {
        Log.i(TAG, ">> Asserting: " + assertion);

        // A key missing from the reply counts as false, so an assertion the service never answered
        // also fails.
        Map<String, Boolean> results = this.checkBulk(Collections.singletonList(assertion));
        if (!results.getOrDefault(assertion, false)) {
            throw new AssertionError("Failed assertion: " + assertion);
        }
    }

    // Sends the command to the SaaS API
    public void assertBulk(List<String> assertions) throws IOException {
        Log.i(TAG, ">> Asserting: " + assertions);

        Map<String, Boolean> results = this.checkBulk(assertions);

        List<String> failedAssertions = new ArrayList<>();
        for (String assertion : assertions) {
            // An assertion passes only if its exact text comes back true; for ["A", "B"] and
            // results {A: true}, B is reported as "Failed assertions: B".
            if (Boolean.FALSE.equals(results.getOrDefault(assertion, false))) {
                failedAssertions.add(assertion);
            }
        }
        if (!failedAssertions.isEmpty()) {
            throw new AssertionError("Failed assertions: " + String.join(", ", failedAssertions));
        }
    }

    public Map<String, Boolean> checkBulk(List<String> conditions) throws IOException {
        Log.i(TAG, ">> Checking conditions: " + conditions);
        // Waits for the screen to settle so the check sees the finished state rather than a
        // transition.
        String screenshot = getScreenshot();

        // The command text uses the list's toString, so ["x", "y"] is sent as "Assert: [x, y]";
        // conditions must be non-null for Map.of.
        HashMap<String, Object> requestBodyMap = new HashMap<>(Map.of(
                "api_key", this.apiKey,
                "base64_screenshot", screenshot,
                "assertions", conditions,
                "command", "Assert: " + conditions
        ));

        JsonObject jsonObject = this.httpHandler.post(this.baseUrl + "/sessions/" + this.gptDriverSessionId + "/assert", requestBodyMap);

        // Keys come from the service, and callers look results up by the exact strings they sent.
        JsonObject resultsObject = jsonObject.getAsJsonObject("results");
        Map<String, Boolean> results = new HashMap<>();
        for (Map.Entry<String, JsonElement> entry : resultsObject.entrySet()) {
            results.put(entry.getKey(), entry.getValue().getAsBoolean());
        }

        return results;
    }

    public Map<String, Object> extract(List<String> extractions) throws IOException {
        Log.i(TAG, ">> Extracting: " + extractions);
        String screenshot = getScreenshot();

        HashMap<String, Object> requestBodyMap = new HashMap<>(Map.of(
                "api_key", this.apiKey,
                "base64_screenshot", screenshot,
                "extractions", extractions,
                "command", "Extract: " + extractions
        ));

        JsonObject jsonObject = this.httpHandler.post(this.baseUrl + "/sessions/" + this.gptDriverSessionId + "/extract", requestBodyMap);

        JsonObject resultsObject = jsonObject.getAsJsonObject("results");
        Map<String, Object> results = new HashMap<>();
        for (Map.Entry<String, JsonElement> entry : resultsObject.entrySet()) {
            // Values stay raw Gson JsonElements; the caller converts each to the type it expects.
            results.put(entry.getKey(), entry.getValue());
        }

        return results;
    }

    private void gptHandler(String command) throws IOException {
        try {
            boolean conditionSucceeded = false;
            // Each round takes a fresh screenshot, so the service sees the effect of the previous
            // round's actions.
            while (!conditionSucceeded) {
                String screenshot = getScreenshot();
                Log.i(TAG, ">> Asking GPT Driver for next action...");

                HashMap<String, Object> requestBodyMap = new HashMap<>(Map.of(
                        "api_key", this.apiKey,
                        "base64_screenshot", screenshot,
                        "command", command
                ));

                JsonObject jsonObject = this.httpHandler.post(this.baseUrl + "/sessions/" + this.gptDriverSessionId + "/execute", requestBodyMap);

                String executeStatus = jsonObject.get("status").getAsString();
                if ("failed".equals(executeStatus)) {
                    // The message is the "data" string of the first returned command when present,
                    // otherwise a generic text.
                    String errorMessage = jsonObject.has("commands") ? jsonObject.getAsJsonArray("commands").get(0).getAsJsonObject().get("data").getAsString() : "Execution failed";
                    throw new RuntimeException(errorMessage);
                }

                // Update condition status based on executeStatus
                conditionSucceeded = !"inProgress".equals(executeStatus);

                // gptCommands is read by the same index as commands, so it needs at least as many
                // entries or get throws.
                ExecuteResponse executeResponse = new Gson().fromJson(jsonObject, ExecuteResponse.class);
                for (int i = 0; i < executeResponse.getCommands().size(); i++) {
                    Command cmd = executeResponse.getCommands().get(i);
                    String gptCmdDescription = executeResponse.getGptCommands().get(i);
                    Log.i(TAG, ">> Performing action: " + gptCmdDescription);

                    // Actions from the final, non-"inProgress" reply are still performed before
                    // the loop exits.
                    executeCommand(cmd);
                }

                // Also runs after the last round, so execute returns one second after the final
                // actions.
                Helpers.delay(1000);
            }
        } catch (Exception e) {
            // Stopping the session can itself fail; that error is attached as suppressed so the
            // original cause stays primary and is wrapped in a RuntimeException.
            try {
                setSessionStatus("failed");
            } catch (IOException stopError) {
                e.addSuppressed(stopError);
            }
            throw new RuntimeException(e);
        }
    }

    private void executeCommand(Command command) throws IOException {
        Map<String, Object> firstAction = null;
        if (command.getData() != null) {
            // Only the first element of "actions" is inspected to decide whether the command is a
            // pause.
            List<Map<String, Object>> actions = (List<Map<String, Object>>) command.getData().getOrDefault("actions", new ArrayList<>());
            if (actions != null && !actions.isEmpty()) {
                firstAction = actions.get(0);
            }
        }

        // A pause is handled here by waiting; every other command with data goes to the native
        // handler
        if (firstAction != null && "pause".equals(firstAction.get("type")) && firstAction.get("duration") != null) {
            // The duration is scaled by 1000 before the delay, so a duration of 2 gives
            // Helpers.delay(2000).
            int duration = ((Number) firstAction.get("duration")).intValue();
            Helpers.delay(duration * 1000);
        } else if (command.getData() != null) {
            // The whole data map, not just the first action, goes to the native handler; commands
            // with null data do nothing.
            JSONObject jsonData = new JSONObject(command.getData());
            nativeActionsHandler.executeCommand(jsonData);
        }
    }

    private String getScreenshot() throws IOException {
        // Returns the stable screenshot in its original base64 form.
        ScreenStabilityDetector.StabilityResult result = ScreenStabilityDetector.waitForStableScreenshotWithHandler(nativeActionsHandler);
        return result.getOriginalScreenshotBase64();
    }
}
