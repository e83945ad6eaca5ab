/*
 * Stand-in for the Puree logging library (com.cookpad.puree), which no registry serves: only what
 * the logging plugin calls, written from its callers.
 */
package com.cookpad.puree;

import com.google.gson.JsonObject;

/** Passes each log through the filter and buffers what is left in the output. */
public class PureeLogger {
    private final PureeFilter filter;
    private final PureeBufferedOutput output;

    public PureeLogger(PureeFilter filter, PureeBufferedOutput output) {
        this.filter = filter;
        this.output = output;
        output.start();
    }

    public synchronized void send(JsonObject log) {
        JsonObject filtered = filter.apply(log);
        if (filtered != null) {
            output.receive(filtered);
        }
    }
}
