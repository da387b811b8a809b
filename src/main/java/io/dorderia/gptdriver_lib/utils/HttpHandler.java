/*
 * Wraps one OkHttp client, built with a single timeout for connecting, writing and reading, to
 * send JSON requests and parse each reply as a Gson JsonObject. The public post and get methods
 * both go through sendRequest. It sets JSON headers, attaches a Gson-serialized body only for
 * POST, and runs the call synchronously on the calling thread. A non-success status raises
 * IOException, while an absent, empty or literal "null" body gives back an empty JsonObject.
 */
package io.dorderia.gptdriver_lib.utils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HttpHandler {

    /**
     * Built once in the constructor and shared by every request from this instance, so all of them
     * use the same timeouts.
     */
    private final OkHttpClient httpClient;
    private static final MediaType MediaTypeJSON = MediaType.parse("application/json; charset=utf-8");

    public enum Method {
        POST,
        GET,
        DELETE
    }

    public HttpHandler(int timeoutInSeconds) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(timeoutInSeconds, TimeUnit.SECONDS)
               .writeTimeout(timeoutInSeconds, TimeUnit.SECONDS)
               .readTimeout(timeoutInSeconds, TimeUnit.SECONDS);
        this.httpClient = builder.build();
    }

    private JsonObject sendRequest(String url, Method method, Map<String, Object> data) throws IOException {
        Request.Builder requestBuilder = new Request.Builder()
            .addHeader("content-type", "application/json")
            .addHeader("Accept", "application/json")
            .addHeader("accept-encoding", "utf-8");

        if (method == Method.POST) {
            // Gson turns the map into a JSON object; a null map is serialized as the text "null".
            RequestBody requestBody = RequestBody.create(new Gson().toJson(data), MediaTypeJSON);
            requestBuilder.post(requestBody);
        } else if (method == Method.GET) {
            requestBuilder.get();
        } else if (method == Method.DELETE) {
            requestBuilder.delete();
        }
    
        Request request = requestBuilder.url(url).build();

        // try-with-resources closes the response even when the status check below throws.
        try (Response response = httpClient.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("Unexpected response in request " + response);
            }
            if (response.body() == null) {
                return new JsonObject();
            }
            String jsonResponse = response.body().string();
            // An empty reply or the JSON literal null both become an empty object, so callers
            // never receive null.
            if (jsonResponse.isEmpty() || jsonResponse.equals("null")) {
                return new JsonObject();
            }
            // Throws if the body is valid JSON but not an object, for example a top-level array.
            return JsonParser.parseString(jsonResponse).getAsJsonObject();
        }
    }
    public JsonObject post(String url, Map<String, Object> data) throws IOException {
        return sendRequest(url, Method.POST, data);
    }

    public JsonObject get(String url) throws IOException {
        // GET carries no body, so the null map is never serialized.
        return sendRequest(url, Method.GET, null);
    }
    
}
