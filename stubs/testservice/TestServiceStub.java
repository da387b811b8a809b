/*
 * Stand-in for the remote test service, which can't be had here: a MockWebServer Dispatcher that
 * answers the driver's requests from what it receives. It reads no plain language, only a small
 * step language (steps split by ";"): tap X Y, swipe X1 Y1 X2 Y2, type TEXT,
 * press home|enter|back, wait SECONDS. Assertions and extractions read a pixel of the posted
 * screenshot: "colour at X Y is #RRGGBB" and "colour at X Y".
 */
package testservice;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

public class TestServiceStub extends Dispatcher {
    private static final Pattern SESSION_PATH = Pattern.compile("/sessions/([^/]+)/(stop|execute|assert|extract)");
    private static final Pattern COLOUR = Pattern.compile("colour at (\\d+) (\\d+)(?: is (#[0-9A-Fa-f]{6}))?");
    private static final Map<String, String> KEYS = Map.of("home", "\uE011", "enter", "\uE007", "back", "\uE00D");

    private static class Session {
        String status;
        String command;
        int nextStep;
    }

    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Gson gson = new Gson();

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        JsonObject body = JsonParser.parseString(request.getBody().clone().readUtf8()).getAsJsonObject();
        if ("/sessions/create".equals(request.getPath())) {
            if (!body.has("api_key") || body.get("api_key").getAsString().isEmpty()) {
                return new MockResponse().setResponseCode(401);
            }
            String sessionId = UUID.randomUUID().toString();
            sessions.put(sessionId, new Session());
            return json(Map.of("sessionId", sessionId));
        }
        Matcher path = SESSION_PATH.matcher(request.getPath());
        Session session = path.matches() ? sessions.get(path.group(1)) : null;
        if (session == null) {
            return new MockResponse().setResponseCode(404);
        }
        switch (path.group(2)) {
            case "stop":
                session.status = body.get("status").getAsString();
                return json(Map.of());
            case "execute":
                return execute(session, body.get("command").getAsString());
            case "assert":
                return colours(body, "assertions", true);
            default:
                return colours(body, "extractions", false);
        }
    }

    private synchronized MockResponse execute(Session session, String command) {
        if (!command.equals(session.command)) {
            session.command = command;
            session.nextStep = 0;
        }
        List<String> steps = new ArrayList<>();
        for (String step : command.split(";")) {
            if (!step.isBlank()) {
                steps.add(step.trim());
            }
        }
        Map<String, Object> response = new LinkedHashMap<>();
        try {
            String step = steps.get(session.nextStep);
            response.put("commands", List.of(Map.of("data", actionsFor(step))));
            response.put("gptCommands", List.of(step));
            session.nextStep++;
            boolean last = session.nextStep == steps.size();
            if (last) {
                session.command = null;
            }
            response.put("status", last ? "success" : "inProgress");
        } catch (RuntimeException e) {
            session.command = null;
            response.put("status", "failed");
            response.put("commands", List.of(Map.of("data", "Cannot read step: " + e.getMessage())));
        }
        return json(response);
    }

    /** The W3C actions payload for one step. */
    private static Map<String, Object> actionsFor(String step) {
        String[] words = step.split("\\s+", 2);
        String rest = words.length > 1 ? words[1] : "";
        String[] args = rest.split("\\s+");
        List<Object> actions = new ArrayList<>();
        switch (words[0]) {
            case "tap":
            case "swipe":
                boolean swipe = words[0].equals("swipe");
                actions.add(move(args, 0, swipe ? 4 : 2));
                actions.add(Map.of("type", "pointerDown", "button", 0));
                actions.add(Map.of("type", "pause", "duration", 100));
                if (swipe) {
                    actions.add(move(args, 2, 4));
                }
                actions.add(Map.of("type", "pointerUp", "button", 0));
                return group("pointer", actions);
            case "type":
            case "press":
                // A pressed key is typed as its one W3C key character.
                String text = words[0].equals("press") ? KEYS.get(rest) : rest;
                if (text == null || text.isEmpty()) {
                    throw new IllegalArgumentException(step);
                }
                text.codePoints().mapToObj(Character::toString).forEach(character -> {
                    actions.add(Map.of("type", "keyDown", "value", character));
                    actions.add(Map.of("type", "keyUp", "value", character));
                });
                return group("key", actions);
            case "wait":
                if (args.length != 1) {
                    throw new IllegalArgumentException(step);
                }
                return Map.of("actions", List.of(Map.of("type", "pause", "duration", Integer.parseInt(args[0]))));
            default:
                throw new IllegalArgumentException(step);
        }
    }

    private static Map<String, Object> move(String[] args, int from, int count) {
        if (args.length != count) {
            throw new IllegalArgumentException(String.join(" ", args));
        }
        return Map.of("type", "pointerMove", "duration", 0,
                "x", Integer.parseInt(args[from]), "y", Integer.parseInt(args[from + 1]));
    }

    private static Map<String, Object> group(String type, List<Object> actions) {
        return Map.of("actions", List.of(Map.of("type", type, "id", type + "1", "actions", actions)));
    }

    /** Answers each readable colour question about the posted screenshot; the rest is left out. */
    private MockResponse colours(JsonObject body, String key, boolean assertions) {
        BufferedImage screenshot;
        try {
            byte[] png = Base64.getDecoder().decode(body.get("base64_screenshot").getAsString());
            screenshot = ImageIO.read(new ByteArrayInputStream(png));
        } catch (IOException | IllegalArgumentException e) {
            screenshot = null;
        }
        Map<String, Object> results = new LinkedHashMap<>();
        for (JsonElement element : body.getAsJsonArray(key)) {
            Matcher question = COLOUR.matcher(element.getAsString());
            if (screenshot == null || !question.matches() || assertions == (question.group(3) == null)) {
                continue;
            }
            int x = Integer.parseInt(question.group(1));
            int y = Integer.parseInt(question.group(2));
            if (x >= screenshot.getWidth() || y >= screenshot.getHeight()) {
                continue;
            }
            String colour = String.format("#%06X", screenshot.getRGB(x, y) & 0xFFFFFF);
            results.put(element.getAsString(), assertions ? colour.equalsIgnoreCase(question.group(3)) : colour);
        }
        return json(Map.of("results", results));
    }

    private MockResponse json(Object body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(gson.toJson(body));
    }
}
