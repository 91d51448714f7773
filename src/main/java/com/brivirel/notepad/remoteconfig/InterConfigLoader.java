/*
 * Fetches the config JSON with a Volley GET request and turns the body into an InterConfig on
 * Volley's worker thread. The result is delivered to the caller's listeners. Every request gets
 * the same retry policy, and the URL comes from a system property with a fixed fallback.
 */
package com.brivirel.notepad.remoteconfig;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.brivirel.notepad.core.Logger;

import java.io.UnsupportedEncodingException;

public class InterConfigLoader {

    /** The system property that points the loader at a settings server. */
    public static final String URL_SETTING = "notepad.settings.url";

    private VolleyRetryPolicy retryPolicy;
    private RequestQueue requestQueue;

    public InterConfigLoader(RequestQueue requestQueue) {
        // One policy object is created here and shared by every request this loader queues.
        retryPolicy= new VolleyRetryPolicy();
        this.requestQueue = requestQueue;
    }

    private InterConfig parseConfig(String config) {
        return InterConfig.parse(config);
    }

    private void addToQueue(Request<?> request) {
        request.setRetryPolicy(retryPolicy);
        requestQueue.add(request);
    }

    public void fetchConfig(Object tag, Response.Listener<InterConfig> responseListener,
                            Response.ErrorListener errorListener) {
        // Falls back to the built-in address when the system property is unset.
        String url = System.getProperty(URL_SETTING, "https://settings.example/config/inter_config.json");

        Logger.debug("#URL",  url );

        Request<InterConfig> request = new JsonRequest<InterConfig>(
                Request.Method.GET,url, null, responseListener, errorListener) {

            @Override
            protected Response<InterConfig> parseNetworkResponse(
                    NetworkResponse response) {
                String dataString;
                try {
                    dataString =
                            new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                } catch (UnsupportedEncodingException e) {
                    // Used when the header names a charset the platform does not support, and
                    // decodes with the platform default instead.
                    dataString = new String(response.data);
                }
                // InterConfig.parse does not throw on bad JSON, so a malformed body still counts
                // as success and delivers a default config rather than reaching errorListener.
                return Response.success(parseConfig(dataString), HttpHeaderParser.parseCacheHeaders(response));
            }
        };

        addToQueue(request);
    }
}
