/*
 * Stand-in for the Puree logging library (com.cookpad.puree), which no registry serves: only what
 * the logging plugin calls, written from its callers.
 */
package com.cookpad.puree;

import com.google.gson.JsonObject;

/** Changes a log on its way to the outputs; null drops it. */
public interface PureeFilter {
    JsonObject apply(JsonObject jsonLog);
}
