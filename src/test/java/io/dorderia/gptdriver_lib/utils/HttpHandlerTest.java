/*
 * Tests HttpHandler against a MockWebServer: posts and gets exchange JSON, an error status throws,
 * and an empty or null body reads as an empty object. MockWebServer serves enqueued responses in
 * order, so each call gets the next one.
 */
package io.dorderia.gptdriver_lib.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Test;

public class HttpHandlerTest {
    private final MockWebServer server = new MockWebServer();
    private final HttpHandler http = new HttpHandler(5);

    @After
    public void stop() throws IOException {
        server.shutdown();
    }

    @Test
    public void postSendsJsonAndGetReadsIt() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"ok\":true}"));
        server.enqueue(new MockResponse().setBody("{\"n\":2}"));

        // The posted map must arrive as the JSON text {"a":1}.
        assertEquals(true, http.post(server.url("/p").toString(), Map.of("a", 1)).get("ok").getAsBoolean());
        assertEquals("{\"a\":1}", server.takeRequest().getBody().readUtf8());
        assertEquals(2, http.get(server.url("/g").toString()).get("n").getAsInt());
        assertEquals("GET", server.takeRequest().getMethod());
    }

    @Test
    public void errorStatusThrowsAndEmptyOrNullBodyIsAnEmptyObject() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(500).setBody("{}"));
        server.enqueue(new MockResponse().setBody(""));
        server.enqueue(new MockResponse().setBody("null"));

        // Each get takes the next queued reply: the 500 first, then the empty body, then the
        // literal null.
        assertThrows(IOException.class, () -> http.get(server.url("/").toString()));
        assertEquals(new JsonObject(), http.get(server.url("/").toString()));
        assertEquals(new JsonObject(), http.get(server.url("/").toString()));
    }
}
