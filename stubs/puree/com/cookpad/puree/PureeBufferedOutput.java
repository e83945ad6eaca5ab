/*
 * Stand-in for the Puree logging library (com.cookpad.puree), which no registry serves: only what
 * the logging plugin calls, written from its callers.
 */
package com.cookpad.puree;

import android.os.Handler;
import android.os.Looper;

import com.cookpad.puree.async.AsyncResult;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;

/**
 * An output that buffers logs in its storage and, every flush interval, emits the oldest batch.
 * A sent batch is deleted; a failed one is emitted again at the next flushes, up to the retry
 * count, then dropped. Nothing is flushed while the storage is locked.
 */
public abstract class PureeBufferedOutput {

    protected final PureeStorage storage = new PureeStorage();
    private final OutputConfiguration configuration = new OutputConfiguration();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable flushTask = new Runnable() {
        @Override
        public void run() {
            flush();
            handler.postDelayed(this, configuration.flushIntervalMillis);
        }
    };
    private int failures;

    public abstract String type();

    public abstract void configure(OutputConfiguration configuration);

    public abstract void emit(JsonArray logs, AsyncResult result);

    void start() {
        configure(configuration);
        handler.postDelayed(flushTask, configuration.flushIntervalMillis);
    }

    void receive(JsonObject log) {
        storage.insert(log);
    }

    void flush() {
        if (!storage.lockIfUnlocked()) {
            return;
        }
        final List<JsonObject> batch = storage.select(configuration.logsPerRequest);
        if (batch.isEmpty()) {
            storage.unlock();
            return;
        }
        emit(PureeStorage.toJsonArray(batch), new AsyncResult(success -> {
            synchronized (storage) {
                if (success || ++failures > configuration.maxRetryCount) {
                    storage.delete(batch);
                    failures = 0;
                }
                storage.unlock();
            }
        }));
    }
}
