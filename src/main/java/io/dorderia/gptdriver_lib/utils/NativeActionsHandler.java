/*
 * Drives an Android device through UiAutomator in response to WebDriver-style action JSON, and
 * captures the screen as Base64 PNG text. executeCommand first converts the JSON into the nested
 * WebDriverPayload, WebDriverActionGroup and WebDriverAction holders. It then handles each group
 * in list order: pointer groups become a tap or repeated swipes, and key groups become Home,
 * Enter, Back or text set on the focused element. An unsupported group or a failure stops the loop
 * with an exception, and groups before it have already run. The only state is the UiDevice given
 * to the constructor.
 */
package io.dorderia.gptdriver_lib.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.uiautomator.UiDevice;
import androidx.test.uiautomator.UiObject;
import androidx.test.uiautomator.UiObjectNotFoundException;
import androidx.test.uiautomator.UiSelector;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NativeActionsHandler {

    private static final String TAG = "NativeActionExecutor";
    private final UiDevice device;

    public NativeActionsHandler(UiDevice device) {
        this.device = device;
    }

    public String takeScreenshot() throws RuntimeException {
        Context context = InstrumentationRegistry.getInstrumentation().getTargetContext();
        // Every call reuses the same file path in the target app's files directory.
        File screenshotFile = new File(context.getFilesDir(), "screenshot.png");
        boolean success = device.takeScreenshot(screenshotFile);
        if (success) {
            Bitmap bitmap = BitmapFactory.decodeFile(screenshotFile.getAbsolutePath());
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            // Decodes the saved file and encodes it again as PNG; PNG is lossless, so the quality
            // value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            // NO_WRAP keeps the Base64 text on one line, which matches the NO_WRAP decoding in
            // ScreenStabilityDetector.
            return Base64.encodeToString(outputStream.toByteArray(), Base64.NO_WRAP);
        } else {
            throw new RuntimeException("Failed to take screenshot");
        }
    }

    public void executeCommand(JSONObject data) {
        try {
            WebDriverPayload payload = parsePayload(data);
            
            for (WebDriverActionGroup group : payload.actions) {
                switch (group.type) {
                    case "pointer":
                        executePointerActions(group.actions);
                        break;
                    case "key":
                        executeKeyActions(group.actions);
                        break;
                    default:
                        // An unknown group type aborts the rest of the command.
                        throw new RuntimeException("Unsupported action group type: " + group.type);
                }
            }
        } catch (JSONException e) {
            // JSON errors can only come from parsePayload, because the executors wrap their own
            // failures; only the message is kept.
            throw new RuntimeException("Failed to parse command data: " + e.getMessage());
        }
    }

    private WebDriverPayload parsePayload(JSONObject data) throws JSONException {
        WebDriverPayload payload = new WebDriverPayload();
        
        // Throws JSONException when "actions" is missing or is not an array.
        JSONArray actionGroups = data.getJSONArray("actions");
        List<WebDriverActionGroup> groups = new ArrayList<>();
        
        for (int i = 0; i < actionGroups.length(); i++) {
            JSONObject groupJson = actionGroups.getJSONObject(i);
            WebDriverActionGroup group = new WebDriverActionGroup();
            
            group.type = groupJson.getString("type");
            group.id = groupJson.optString("id", null);
            
            // Parse parameters if present
            if (groupJson.has("parameters")) {
                JSONObject paramsJson = groupJson.getJSONObject("parameters");
                group.parameters = new JSONObject();
                Iterator<String> keys = paramsJson.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // Parameters are copied key by key into a new object, and each value is read
                    // with getString.
                    group.parameters.put(key, paramsJson.getString(key));
                }
            }
            
            JSONArray actionsJson = groupJson.getJSONArray("actions");
            List<WebDriverAction> actions = new ArrayList<>();
            
            for (int j = 0; j < actionsJson.length(); j++) {
                JSONObject actionJson = actionsJson.getJSONObject(j);
                WebDriverAction action = new WebDriverAction();
                
                action.type = actionJson.getString("type");
                // Optional fields stay null when absent, so later checks can tell a missing value
                // apart from 0.
                action.duration = actionJson.has("duration") ? actionJson.getInt("duration") : null;

                if (actionJson.has("x")) {
                    try {
                        // A value that getDouble rejects is retried as a string with
                        // Double.parseDouble; text that is still not a number throws
                        // NumberFormatException, which is not a JSONException and is not caught
                        // here.
                        action.x = actionJson.getDouble("x");
                    } catch (JSONException e) {
                        String xStr = actionJson.getString("x");
                        action.x = Double.parseDouble(xStr);
                    }
                }
                
                if (actionJson.has("y")) {
                    try {
                        action.y = actionJson.getDouble("y");
                    } catch (JSONException e) {
                        String yStr = actionJson.getString("y");
                        action.y = Double.parseDouble(yStr);
                    }
                }
                
                action.button = actionJson.has("button") ? actionJson.getInt("button") : null;
                action.value = actionJson.has("value") ? actionJson.getString("value") : null;
                
                actions.add(action);
            }
            
            group.actions = actions;
            groups.add(group);
        }
    
        payload.actions = groups;
        return payload;
    }

    private void executePointerActions(List<WebDriverAction> actions) {
        try {
            // Index 3 is read before the size is checked, so a list of fewer than four actions
            // throws IndexOutOfBoundsException, which the catch below rethrows.
            boolean isPointerMove = actions.get(0).type.equals("pointerMove");
            boolean startCoordsExist = actions.get(0).x != null && actions.get(0).y != null;
            boolean endCoordsExist = actions.get(3).x != null && actions.get(3).y != null;

            int actionsSize = actions.size();
            // Exactly four actions that open with a positioned pointerMove count as a tap; the
            // other three are not inspected. For example, x=100.7, y=200.2 clicks at (100, 200),
            // since intValue truncates.
            if (actionsSize == 4 && isPointerMove && startCoordsExist) {
                    // Tap action
                int x = actions.get(0).x.intValue();
                int y = actions.get(0).y.intValue();
                device.click(x, y);
            } else if (actionsSize >= 5 && isPointerMove && startCoordsExist && endCoordsExist) {
                    // Swipe action
                int numberOfTimes = actionsSize / 5;
                // The swipe count is the action count divided by five and rounded down: 5 to 9
                // actions give one swipe, 10 give two. Every swipe runs from the point of action 0
                // to the point of action 3.
                int startX = actions.get(0).x.intValue();
                int startY = actions.get(0).y.intValue();
                int endX = actions.get(3).x.intValue();
                int endY = actions.get(3).y.intValue();
                for (int i = 0; i < numberOfTimes; i++) {
                    // The last argument is the number of steps the swipe motion is split into.
                    device.swipe(startX, startY, endX, endY, 10);
                    // Waits one second after every swipe, including the last, before it repeats or
                    // returns.
                    Helpers.delay(1000);
                }
            } else {
                throw new RuntimeException("Unrecognized pointer actions pattern");
            }
        } catch (Exception e) {
            // Every failure, including the pattern error above, is rethrown with this prefix and
            // only the original message.
            throw new RuntimeException("Error executing pointer actions: " + e.getMessage());
        }
    }

    /**
     * Joins the values of all keyDown actions and ignores keyUp and pauses; for example, keyDown
     * h, keyUp h, keyDown i gives "hi". The focused element's text is then set to that string.
     */
    private void typeText(List<WebDriverAction> actions) throws UiObjectNotFoundException {
        StringBuilder text = new StringBuilder();
        for (WebDriverAction action : actions) {
            if (action.type.equals("keyDown") && action.value != null) {
                text.append(action.value);
            }
        }
        // This approach performs typing in a generalized manner, without requiring (x, y) coordinates.
        // However, it will type into any focused element, which may result in unexpected behavior.
        UiObject focused = device.findObject(new UiSelector().focused(true));
        // When nothing has focus, the text is dropped after logging, and no exception reaches the
        // caller.
        if (focused.exists()) {
            focused.setText(text.toString());
        } else {
            Log.e(TAG, "No focused element found for typing text");
        }
    }

    private void executeKeyActions(List<WebDriverAction> actions) {
        try {
            // Empty groups, and groups whose first action is not a keyDown carrying a value, are
            // ignored without an error.
            if (actions.isEmpty() || !actions.get(0).type.equals("keyDown") || actions.get(0).value == null) {
                return;
            }
            
            String key = actions.get(0).value;
            // Only the first keyDown is checked against the special-key codes; any other value
            // sends the whole group to typeText.
            switch (key) {
                case "\uE011": // Home
                    device.pressHome();
                    break;
                case "\uE007": // Enter
                    device.pressEnter();
                    break;
                case "\uE00D": // Back
                    device.pressBack();
                    break;
                default:
                    typeText(actions);
                }
            } catch (Exception e) {
                // UiObjectNotFoundException from typeText and any other failure are rethrown as
                // RuntimeException with this prefix.
                throw new RuntimeException("Error executing key actions: " + e.getMessage());
            }
        }
    
        public static class WebDriverPayload {
            public List<WebDriverActionGroup> actions;
        }
    
        /**
         * One input source; executeCommand picks pointer or key handling from type.
         */
        public static class WebDriverActionGroup {
            public String type;
            public String id;
            public JSONObject parameters;
            public List<WebDriverAction> actions;
        }
    
        /**
         * The boxed fields stay null when parsePayload finds no matching JSON key.
         */
        public static class WebDriverAction {
            public String type;
            public Integer duration;
            public Double x;
            public Double y;
            public Integer button;
            public String value;
        }
}
