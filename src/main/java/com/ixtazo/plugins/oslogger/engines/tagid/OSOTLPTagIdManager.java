/*
 * Fetches a logging tag id from a remote client-settings endpoint and caches it in app-private
 * shared preferences. getTagId answers from the cache when it holds a value; otherwise it queues
 * the caller and starts an HTTP request only if none is already in flight, so concurrent callers
 * share one fetch. When the request finishes, the result is stored and sent to every queued
 * callback while the shared lock is held. All callbacks are handed to a single-thread executor, so
 * callers are notified one at a time in submission order rather than on OkHttp's thread.
 */
package com.ixtazo.plugins.oslogger.engines.tagid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ixtazo.plugins.oslogger.engines.OSTagIdManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class OSOTLPTagIdManager implements OSTagIdManager {

    private final String SHARED_PREFERENCES_NAME = "com.ixtazo.plugins.oslogger.preferences";
    private final String SHARED_PREFERENCES_KEY_TAGID = "com.ixtazo.plugins.oslogger.key.tagid";

    private final String REQUEST_ACCEPT_HEADER_NAME = "Accept";
    private final String REQUEST_ACCEPT_HEADER_VALUE = "application/json";

    private final SharedPreferences preferences;
    private final Object lock;

    private final OkHttpClient httpClient;
    private final Gson gson;
    private final String hostname;
    private final String applicationName;

    /**
     * Written only while holding lock; true from the start of a fetch until its result has been
     * handed out.
     */
    private volatile boolean requesting;
    /**
     * Callers waiting on the in-flight fetch; guarded by lock and emptied after each result.
     */
    private final List<TagIdCallback> callbacks;
    private final ExecutorService asyncher = Executors.newFixedThreadPool(1);

    /**
     * The stored tag id is readable only by this app.
     */
    public OSOTLPTagIdManager(Context context, OkHttpClient httpClient, Gson gson, String hostname, String applicationName) {
        this.preferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        this.lock = new Object() {};
        this.httpClient = httpClient;
        this.gson = gson;
        this.hostname = hostname;
        this.applicationName = applicationName;
        this.requesting = false;
        this.callbacks = new ArrayList<>();
    }

    private String getTagIdFromSharedPreferences() {
        return preferences.getString(SHARED_PREFERENCES_KEY_TAGID, null);
    }

    private void storeTagIdInSharedPreferences(String tagId) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(SHARED_PREFERENCES_KEY_TAGID, tagId);
        editor.apply();
    }

    /**
     * Reports a non-empty tag id with a true flag, and reports every other outcome, including HTTP
     * errors, parse failures and a missing or empty id, through onError.
     */
    void requestTagId(final TagIdCallback callback) {
        Request request = new Request.Builder()
            .addHeader(REQUEST_ACCEPT_HEADER_NAME, REQUEST_ACCEPT_HEADER_VALUE)
            .url(buildUrl())
            .get()
            .build();

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                asyncher.execute(() -> callback.onError(e));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (response.isSuccessful()) {
                        ResponseBody responseBody = response.body();
                        String body = responseBody != null ? responseBody.string() : null;
                        // Each step yields null if the level before it is absent, so a body such
                        // as {"clientSettings":{}} ends with a null tagId and is reported as an
                        // error at the check below.
                        JsonObject json = body != null ? gson.fromJson(body, JsonObject.class) : null;
                        JsonObject jsonClientSettings = json != null ? json.getAsJsonObject("clientSettings") : null;
                        JsonElement jsonTagId = jsonClientSettings != null ? jsonClientSettings.get("LoggingTagID") : null;
                        String tagId = jsonTagId != null ? jsonTagId.getAsString() : null;

                        if (tagId == null || tagId.isEmpty()) {
                            asyncher.execute(() -> callback.onError(new IOException("An unexpected error has occurred")));
                        } else {
                            asyncher.execute(() -> callback.onSuccess(tagId, true));
                        }
                    } else {
                        asyncher.execute(() -> callback.onError(new IOException("Request failed with error code " + response.code())));
                    }
                } catch (Exception e) {
                    asyncher.execute(() -> callback.onError(e));
                } finally {
                    // Closing in finally releases the response on success, error and exception
                    // paths alike.
                    response.close();
                }
            }
        });
    }

    /**
     * Built from hostname and applicationName with no encoding, so both must already be valid URL
     * path parts.
     */
    String buildUrl() {
        StringBuilder sb = new StringBuilder();

        sb.append("https");
        sb.append("://");
        sb.append(this.hostname);
        sb.append("/");
        sb.append(this.applicationName);
        sb.append("/moduleservices/clientsettingsinfo");

        return sb.toString();
    }

    @Override
    public void invalidateTagId() {
        synchronized (lock) {
            // Putting null removes the key, so the next getTagId finds no cached value and fetches
            // again.
            storeTagIdInSharedPreferences(null);
        }
    }

    @Override
    public void getTagId(final TagIdCallback callback) {
        synchronized (lock) {
            String tagId = getTagIdFromSharedPreferences();
            if (tagId != null) {
                // False marks a value read from preferences; fetched values are delivered with
                // true.
                asyncher.execute(() -> callback.onSuccess(tagId, false));
                return;
            }

            // The caller is queued before the in-flight check, so a second caller during a fetch
            // just waits for the same result.
            callbacks.add(callback);
            if (this.requesting) return;

            this.requesting = true;
            this.requestTagId(new TagIdCallback() {
                @Override
                public void onSuccess(String responseTagId, boolean cached) {
                    synchronized (lock) {
                        // Stored before callbacks are dispatched, so any getTagId call that
                        // follows hits the cache instead of starting another request.
                        storeTagIdInSharedPreferences(responseTagId);
                        for (final TagIdCallback tagIdCallback : callbacks) {
                            asyncher.execute(() -> tagIdCallback.onSuccess(responseTagId, true));
                        }

                        // Clearing the queue and resetting the flag lets the next cache miss start
                        // a fresh request.
                        callbacks.clear();
                        requesting = false;
                    }
                }

                @Override
                public void onError(Exception exception) {
                    synchronized (lock) {
                        for (final TagIdCallback tagIdCallback : callbacks) {
                            asyncher.execute(() -> tagIdCallback.onError(exception));
                        }

                        // Nothing is cached on error, so the next getTagId call retries the
                        // request.
                        callbacks.clear();
                        requesting = false;
                    }
                }
            });
        }
    }
}
