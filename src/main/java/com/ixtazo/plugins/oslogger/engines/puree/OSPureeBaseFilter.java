package com.ixtazo.plugins.oslogger.engines.puree;

import androidx.annotation.Nullable;

import com.cookpad.puree.PureeFilter;
import com.google.gson.JsonObject;

/**
 * Takes the log type index that the app sends in "logType"; a log without one is dropped.
 */
public abstract class OSPureeBaseFilter implements PureeFilter {

    protected int logTypeIndex;

    @Nullable
    @Override
    public JsonObject apply(@Nullable JsonObject jsonLog) {
        if (jsonLog == null || !jsonLog.has("logType")) {
            return null;
        }
        logTypeIndex = jsonLog.get("logType").getAsInt();
        return jsonLog;
    }
}
