/*
 * Stand-in for the Puree logging library (com.cookpad.puree), which no registry serves: only what
 * the logging plugin calls, written from its callers.
 */
package com.cookpad.puree;

/** How a buffered output flushes: how often, how many logs at a time, how many retries. */
public class OutputConfiguration {
    int flushIntervalMillis = 60_000;
    int logsPerRequest = 100;
    int maxRetryCount = 5;

    public void setFlushIntervalMillis(int flushIntervalMillis) {
        this.flushIntervalMillis = flushIntervalMillis;
    }

    public void setLogsPerRequest(int logsPerRequest) {
        this.logsPerRequest = logsPerRequest;
    }

    public void setMaxRetryCount(int maxRetryCount) {
        this.maxRetryCount = maxRetryCount;
    }
}
