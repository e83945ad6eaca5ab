/*
 * Gives server outputs the HTTP client, hostname and application name, and keeps a connected flag
 * driven by local broadcasts. Subclasses set flushInterval, batchSize and numberOfRetries.
 * configure copies them into Puree's OutputConfiguration, so they must hold their values before
 * configure runs; any left unset is zero.
 */
package com.ixtazo.plugins.oslogger.engines.puree;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cookpad.puree.OutputConfiguration;
import com.cookpad.puree.PureeBufferedOutput;

import okhttp3.OkHttpClient;

/**
 * A buffered output that posts to a server. Going off line locks the storage, so nothing is
 * flushed; coming back on line unlocks it.
 */
public abstract class OSPureeServerOutput extends PureeBufferedOutput {

    public static final String ACTION_CONNECTIVITY_CHANGED = "com.ixtazo.plugins.oslogger.action.CONNECTIVITY_CHANGED";
    public static final String EXTRA_CONNECTED = "com.ixtazo.plugins.oslogger.extra.CONNECTED";

    protected final OkHttpClient client;
    protected final String hostname;
    protected final String applicationName;
    protected int flushInterval;
    protected int batchSize;
    protected int numberOfRetries;

    /**
     * Starts true, so storage stays unlocked until an off-line broadcast arrives; volatile so that
     * isConnected on another thread sees the receiver's writes.
     */
    private volatile boolean connected = true;

    protected OSPureeServerOutput(@NonNull OkHttpClient client,
                                  @NonNull LocalBroadcastManager broadcaster,
                                  @NonNull String hostname,
                                  @NonNull String applicationName) {
        this.client = client;
        this.hostname = hostname;
        this.applicationName = applicationName;
        broadcaster.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast without the extra counts as connected.
                boolean nowConnected = intent.getBooleanExtra(EXTRA_CONNECTED, true);
                // Repeats are ignored, so lock and unlock calls alternate: two off-line broadcasts
                // in a row lock only once.
                if (nowConnected == connected) {
                    return;
                }
                connected = nowConnected;
                if (connected) {
                    storage.unlock();
                } else {
                    storage.lock();
                }
            }
        }, new IntentFilter(ACTION_CONNECTIVITY_CHANGED));
    }

    public boolean isConnected() {
        return connected;
    }

    @Override
    public void configure(@NonNull OutputConfiguration configuration) {
        configuration.setFlushIntervalMillis(flushInterval);
        configuration.setLogsPerRequest(batchSize);
        configuration.setMaxRetryCount(numberOfRetries);
    }
}
