package com.qualaro.robin.http;

import org.json.JSONObject;

import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Blocking JSON requests, for code that already runs off the main thread (AsyncTasks). Each call
 * answers the response's JSON object, or null when the request fails, the server answers an error
 * status or the body is not a JSON object.
 */
public class HttpJsonClient {

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();

    /** GET url with the given headers (name to value). */
    public static JSONObject get(String url, JSONObject headers) {
        return execute(request(url, headers).get().build());
    }

    /** POST of an empty JSON object to url with the given headers. */
    public static JSONObject postJson(String url, JSONObject headers) {
        return execute(request(url, headers).post(RequestBody.create(JSON, "{}")).build());
    }

    private static Request.Builder request(String url, JSONObject headers) {
        Request.Builder builder = new Request.Builder().url(url);
        if (headers != null) {
            Iterator<String> names = headers.keys();
            while (names.hasNext()) {
                String name = names.next();
                builder.header(name, headers.optString(name));
            }
        }
        return builder;
    }

    private static JSONObject execute(Request request) {
        try (Response response = CLIENT.newCall(request).execute()) {
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) return null;
            return new JSONObject(body.string());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
