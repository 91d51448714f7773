package com.brivirel.ads.advertiser.base.network;

import android.content.Context;
import android.util.Log;

import com.brivirel.ads.advertiser.base.model.AdConfig;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import okhttp3.Cache;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * One-shot asynchronous fetch of AdConfig JSON. Listener callbacks run on OkHttp's background
 * thread, not the main thread.
 */
public class ConfigLoader {
    private static Cache cache;
    private ConfigListener listener;

    /**
     * Every call builds a new client but shares one 10 MiB cache, made on the first call, so
     * responses may be served from cache under normal HTTP caching rules. A later call replaces
     * the listener.
     */
    public void requestConfig(Context context, String adConfigUrl, final ConfigListener listener) {
        this.listener = listener;
// Cache implementation for OkHttp
        int cacheSize = 10 * 1024 * 1024; // 10 MiB
        if (cache == null)
            cache = new Cache(new File(context.getCacheDir(), "okAdStoreCache"), cacheSize);

        // 7 s to connect and 7 s per read. Exceeding either ends up in onFailure.
        OkHttpClient client = new OkHttpClient.Builder().connectTimeout(7000, TimeUnit.MILLISECONDS).
                readTimeout(7000, TimeUnit.MILLISECONDS).
                        cache(cache)
                .build();

        // OkHttp rejects a null or non-http(s) URL here by throwing, before any callback runs.
        Request request = new Request.Builder().url(adConfigUrl).build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, final IOException e) {
                // Log error here since request failed
                if (Log.isLoggable("Advertiser", Log.WARN))
                    Log.w("Advertiser", "Request failed " + e.getMessage());
                if (ConfigLoader.this.listener != null)
                    ConfigLoader.this.listener.onConfigError(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // A non-2xx response is closed and reported to the listener as an error.
                if (!response.isSuccessful()) {
                    response.close();
                    if (Log.isLoggable("Advertiser", Log.ERROR))
                        Log.e("Advertiser", "Unexpected Code " + response);
                    if (ConfigLoader.this.listener != null)
                        ConfigLoader.this.listener.onConfigError(new IOException("Unexpected Code " + response));
                } else {
                    try {
                        // string() reads and closes the body. A read failure or a body that is
                        // not config JSON is logged and reported to the listener as an error.
                        final String json = response.body().string();

                        Gson mapper = new Gson();
                        final AdConfig adConfig = mapper.fromJson(json, AdConfig.class);
                        if (Log.isLoggable("Advertiser", Log.INFO))
                            Log.i("Advertiser", "onRequestSuccess " + adConfig);
                        if (ConfigLoader.this.listener != null)
                            ConfigLoader.this.listener.onConfigLoaded(adConfig);
                    } catch (final IOException e){
                        if (Log.isLoggable("Advertiser", Log.ERROR))
                            Log.e("Advertiser", e.getMessage(), e);
                        if (ConfigLoader.this.listener != null)
                            ConfigLoader.this.listener.onConfigError(e);
                    } catch (final JsonParseException e){
                        if (Log.isLoggable("Advertiser", Log.ERROR))
                            Log.e("Advertiser", e.getMessage(), e);
                        if (ConfigLoader.this.listener != null)
                            ConfigLoader.this.listener.onConfigError(new IOException(e));
                    }
                }
            }
        });
    }

    public interface ConfigListener {
        void onConfigLoaded(AdConfig adConfig);

        void onConfigError(IOException e);
    }

}
