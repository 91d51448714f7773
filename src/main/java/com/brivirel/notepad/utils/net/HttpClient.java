/*
 * Keeps one shared OkHttp client for blocking GET requests whose answer is a short text body.
 * getInstance creates it lazily under a lock, and both connecting and reading give up after seven
 * seconds. Because execute blocks, get must be called off the main thread.
 */
package com.brivirel.notepad.utils.net;

import com.squareup.okhttp.CacheControl;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Blocking HTTP GET of short text answers.
 */
public class HttpClient {

    private static HttpClient instance;

    private final OkHttpClient client = new OkHttpClient();

    private HttpClient() {
        client.setConnectTimeout(7, TimeUnit.SECONDS);
        client.setReadTimeout(7, TimeUnit.SECONDS);
    }

    public static synchronized HttpClient getInstance() {
        if (instance == null) {
            instance = new HttpClient();
        }
        return instance;
    }

    /**
     * Returns the body of a 2xx answer; any other answer throws.
     */
    public String get(HttpUrl url, boolean forceNetwork) throws IOException {
        Request.Builder builder = new Request.Builder().url(url);
        // Skips any cached answer and always asks the server.
        if (forceNetwork) {
            builder.cacheControl(CacheControl.FORCE_NETWORK);
        }
        Response response = client.newCall(builder.build()).execute();
        if (!response.isSuccessful()) {
            // The body is closed before throwing so the connection is released.
            response.body().close();
            throw new IOException("Unexpected code " + response.code());
        }
        // Surrounding whitespace, such as a trailing newline, is removed from the text.
        return response.body().string().trim();
    }
}
