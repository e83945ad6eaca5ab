/*
 * Sends batches of filtered log records to the OTLP logs endpoint over HTTPS. The constructor
 * builds a JSON payload template once, with one resource carrying device, app and tenant
 * attributes and one instrumentation scope inside it. Each emit swaps that scope's logRecords for
 * the new batch via updatePayload, serializes the payload and passes it to emitLogs. emitLogs
 * fetches a tag id from OSTagIdManager and posts with postLogs. On a 401 or 403 it invalidates the
 * tag id and may retry with a fresh one; other failures go to emitLogsFailure, which either fails
 * the batch or unlocks storage depending on connectivity.
 */
package com.ixtazo.plugins.oslogger.engines.puree;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cookpad.puree.async.AsyncResult;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ixtazo.plugins.applicationinfo.OSApplicationInfo;
import com.ixtazo.plugins.applicationinfo.interfaces.ApplicationInfo;
import com.ixtazo.plugins.oslogger.engines.OSTagIdManager;
import com.ixtazo.plugins.oslogger.helpers.OSDeviceInfo;
import com.ixtazo.plugins.oslogger.helpers.OSUtils;
import com.ixtazo.plugins.oslogger.helpers.otel.Attribute;
import com.ixtazo.plugins.oslogger.helpers.otel.InstrumentationScope;
import com.ixtazo.plugins.oslogger.helpers.otel.LogRecord;
import com.ixtazo.plugins.oslogger.helpers.otel.Payload;
import com.ixtazo.plugins.oslogger.helpers.otel.Resource;
import com.ixtazo.plugins.oslogger.helpers.otel.ResourceLog;
import com.ixtazo.plugins.oslogger.helpers.otel.ScopeLog;
import com.ixtazo.plugins.oslogger.helpers.otel.Value;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class OSPureeOTLPOutput extends OSPureeServerOutput {

    /**
     * Supplies the tag-id header value, and is told to invalidate it when the server rejects it.
     */
    private final OSTagIdManager tagIdManager;

    private static final String TYPE = "otlp";
    /**
     * Copied into the inherited flushInterval, batchSize and numberOfRetries in the constructor;
     * NUMBER_OF_RETRIES is also the starting retryLimit for emitLogs.
     */
    private static final int FLUSH_INTERVAL = 1000 * 15; // 1000ms * 15s -> 15 seconds
    private static final int BATCH_SIZE = 100;
    private static final int NUMBER_OF_RETRIES = 2;
    private static final String TAG_ID_HEADER_NAME = "tag-id";

    private static final MediaType JSON = MediaType.parse("application/json");

    private final Gson gson;
    /**
     * A single mutable payload tree reused for every batch; after construction only
     * resourceLogs[0].scopeLogs[0].logRecords changes.
     */
    private final JsonObject payload;

    public OSPureeOTLPOutput(@NonNull OSTagIdManager tagIdManager,
                             @NonNull OkHttpClient client,
                             @NonNull LocalBroadcastManager broadcaster,
                             @NonNull Gson gson,
                             @NonNull String hostname,
                             @NonNull String applicationName,
                             @NonNull final String applicationKey,
                             @NonNull final String environmentKey,
                             @NonNull final String tenantKey,
                             @Nullable final String userAgent) {
        // Delegates with the OSApplicationInfo singleton; the second constructor lets an
        // ApplicationInfo be passed in directly.
        this(tagIdManager, client, broadcaster, gson, hostname, applicationName, applicationKey, environmentKey, tenantKey, userAgent, OSApplicationInfo.getInstance());
    }

    public OSPureeOTLPOutput(@NonNull OSTagIdManager tagIdManager,
                             @NonNull OkHttpClient client,
                             @NonNull LocalBroadcastManager broadcaster,
                             @NonNull Gson gson,
                             @NonNull String hostname,
                             @NonNull String applicationName,
                             @NonNull final String applicationKey,
                             @NonNull final String environmentKey,
                             @NonNull final String tenantKey,
                             @Nullable final String userAgent,
                             @NonNull ApplicationInfo applicationInfo) {
        super(client, broadcaster, hostname, applicationName);

        this.flushInterval = FLUSH_INTERVAL;
        this.batchSize = BATCH_SIZE;
        this.numberOfRetries = NUMBER_OF_RETRIES;

        this.tagIdManager = tagIdManager;

        this.gson = gson;

        // Initialize payload fields and default payload structure
        OSDeviceInfo deviceInfo = OSDeviceInfo.getInstance();
        List<Attribute> resourceAttributes = new ArrayList<>();
        resourceAttributes.add(new Attribute("service.name", new Value("NativeShell")));
        // Combines the app version and version number as "<version> (<number>)", e.g. "2.1 (34)".
        resourceAttributes.add(new Attribute("service.version", new Value(applicationInfo.getAppVersion() + " (" + applicationInfo.getAppVersionNumber() + ")")));
        resourceAttributes.add(new Attribute("http.user_agent", new Value(userAgent)));
        resourceAttributes.add(new Attribute("device.id", new Value(deviceInfo.getDeviceUuid())));
        resourceAttributes.add(new Attribute("device.model.identifier", new Value(deviceInfo.getDeviceModel())));
        resourceAttributes.add(new Attribute("ixtazo.client.native.version", new Value(applicationInfo.getNativeShellVersion())));
        // TODO: define access type enum with values
        resourceAttributes.add(new Attribute("ixtazo.otel.access.type", new Value(3)));
        resourceAttributes.add(new Attribute("ixtazo.app.key", new Value(applicationKey)));
        resourceAttributes.add(new Attribute("ixtazo.env.key", new Value(environmentKey)));
        resourceAttributes.add(new Attribute("ixtazo.tenant.key", new Value(tenantKey)));
        resourceAttributes.add(new Attribute("os.name", new Value(deviceInfo.getDevicePlatform())));
        resourceAttributes.add(new Attribute("os.version", new Value(deviceInfo.getDeviceOSVersion())));
        resourceAttributes.add(new Attribute("ixtazo.app.version", new Value(applicationInfo.getOSApplicationVersion())));

        Resource resource = new Resource(resourceAttributes, 0);
        InstrumentationScope scope = new InstrumentationScope("cordova-ixtazo-logger", OSUtils.getVersion());
        // logRecords starts null; updatePayload replaces it on each emit.
        List<ScopeLog> scopeLogs = buildScopeLogs(scope, null);
        List<ResourceLog> resourceLogArray = buildResourceLogs(resource, scopeLogs);
        // Serialized once with the injected Gson, so emit only edits this tree instead of
        // rebuilding the model objects.
        payload = gson.toJsonTree(new Payload(resourceLogArray)).getAsJsonObject();
    }

    @NonNull
    @Override
    public String type() {
        return TYPE;
    }

    @Override
    public void emit(@NonNull JsonArray logs, @NonNull final AsyncResult result) {
        // Update logs array on payload
        updatePayload(logs);

        // The payload is serialized here, after the swap, so the posted string holds exactly this
        // batch.
        emitLogs(payload.toString(), NUMBER_OF_RETRIES, result);
    }

    private void emitLogs(@NonNull final String data, final int retryLimit, @NonNull final AsyncResult result) {
        // The tag id is fetched asynchronously, and result is only touched inside these callbacks,
        // never on the calling thread.
        tagIdManager.getTagId(new OSTagIdManager.TagIdCallback() {
            @Override
            public void onSuccess(@NonNull String tagId, boolean isNewTagId) {
                postLogs(data, tagId, new PostLogsCallback() {
                    @Override
                    public void onSuccess() {
                        Log.d(this.getClass().getName(), "Logs sent with success");
                        result.success();
                    }

                    @Override
                    public void onError(boolean expiredTagId, @NonNull IOException exception) {
                        Log.e(this.getClass().getName(), "Failed to send logs: ", exception);

                        // Worked trace with retryLimit 2 and a cached tag id: a 403 invalidates
                        // the tag id and retries with a limit of 1. A second 403 invalidates it
                        // again, but 1 is not above 1, so control falls through to
                        // emitLogsFailure. A rejected id that was just issued is invalidated but
                        // never retried.
                        if (expiredTagId) {
                            tagIdManager.invalidateTagId();

                            // Log request failed with expired tag-id so retry request with new tag-id if it was not a new one
                            if (!isNewTagId && retryLimit > 1) {
                                emitLogs(data, retryLimit - 1, result);
                                return;
                            }
                        }

                        // Request error but reached limit of retries so lock storage and unlock when device comes back online
                        emitLogsFailure(result);
                    }
                });
            }

            @Override
            public void onError(@NonNull Exception exception) {
                Log.e(this.getClass().getName(), "Failed to get a Tag ID", exception);

                // Request error but reached limit of retries or any issue related with TAG ID so lock storage and unlock when device comes back online
                emitLogsFailure(result);
            }
        });
    }

    private void emitLogsFailure(@NonNull final AsyncResult result) {
        // While online, the batch is reported as failed to the caller; while offline, result is
        // left uncompleted and storage is unlocked instead.
        if (isConnected()) {
            result.fail();
        } else {
            // Unlock storage since device is not connected anymore
            storage.unlock();
        }
    }

    void postLogs(@NonNull String data, @NonNull String tagId, @NonNull final PostLogsCallback callback) {
        // The JSON string is encoded as UTF-8 bytes for an application/json body.
        final RequestBody body = RequestBody.create(JSON, data.getBytes(StandardCharsets.UTF_8));

        Request.Builder builder = new Request.Builder()
                .url(buildUrl())
                .addHeader(TAG_ID_HEADER_NAME, tagId);

        Request request = builder.post(body).build();

        // enqueue runs the call asynchronously, so the callback fires on OkHttp's thread, not the
        // caller's.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                // Transport failures never count as an expired tag id, so they are not retried.
                callback.onError(false, e);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                try {
                    if (response.isSuccessful()) {
                        callback.onSuccess();
                    } else {
                        // Only 401 and 403 mark the tag id as expired; any other non-2xx code is a
                        // plain failure.
                        callback.onError(response.code() == HttpURLConnection.HTTP_UNAUTHORIZED || response.code() == HttpURLConnection.HTTP_FORBIDDEN, new IOException("Request failed with error code " + response.code()));
                    }
                } finally {
                    // Ensure response is closed to prevent resource leaks
                    response.close();
                }
            }
        });
    }

    @VisibleForTesting
    @NonNull
    String buildUrl() {
        // Joins the https scheme, hostname, applicationName and the fixed /v2/logs path, with no
        // escaping of either part.
        return "https://" + hostname + "/" + applicationName + "/v2/logs";
    }

    @NonNull
    private List<ResourceLog> buildResourceLogs(@NonNull Resource resource, @NonNull List<ScopeLog> scopeLogs) {
        List<ResourceLog> resourceLogs = new ArrayList<>();
        resourceLogs.add(new ResourceLog(resource, scopeLogs));
        return resourceLogs;
    }

    @NonNull
    private List<ScopeLog> buildScopeLogs(@NonNull InstrumentationScope scope, @Nullable List<LogRecord> logRecords) {
        List<ScopeLog> scopeLogs = new ArrayList<>();
        scopeLogs.add(new ScopeLog(scope, logRecords));
        return scopeLogs;
    }

    /**
     * Walks to the first resource log and its first scope log, which exist because the constructor
     * built exactly one of each. Synchronized so that concurrent emits do not interleave the
     * remove and the add.
     */
    private synchronized void updatePayload(@NonNull JsonArray logs) {
        JsonObject scopeLogs = payload.getAsJsonArray("resourceLogs")
                .get(0).getAsJsonObject()
                .getAsJsonArray("scopeLogs")
                .get(0).getAsJsonObject();

        // Remove old log entries
        scopeLogs.remove("logRecords");
        // Migration edits the batch's own elements in place before they are attached to the
        // payload.
        migrateLogsToLatestVersion(logs);
        // Add new list of log entries
        scopeLogs.add("logRecords", logs);
    }

    /**
     * Brings each record to the current field layout: it drops "name" and fills
     * observedTimeUnixNano from timeUnixNano, while elements that are not objects are left
     * untouched.
     */
    private synchronized void migrateLogsToLatestVersion(@NonNull JsonArray logs) {
        for (JsonElement element : logs) {
            if (element.isJsonObject()) {
                JsonObject log = element.getAsJsonObject();
                // remove obsolete name field
                if (log.has("name")) {
                    log.remove("name");
                }
                // add observedTimeUnixNano field with old timeUnixNano value
                if (!log.has("observedTimeUnixNano")) {
                    JsonElement timeUnixNano = log.get("timeUnixNano");
                    // Records without timeUnixNano get no observedTimeUnixNano.
                    if (timeUnixNano != null) {
                        log.add("observedTimeUnixNano", timeUnixNano.deepCopy());
                    }
                }
            }
        }
    }

    @VisibleForTesting
    JsonObject getPayload() {
        return payload;
    }

    // Reports the outcome of posting logs to the server
    interface PostLogsCallback {
        void onSuccess();
        /**
         * expiredTagId is true only for 401 or 403 responses from postLogs.
         */
        void onError(boolean expiredTagId, @NonNull IOException exception);
    }
}
