/*
 * Turns a log JSON object, once the base filter has accepted it, into an OpenTelemetry log record
 * tree for the OTLP output. apply keeps only info, warning, error and fatal logs and passes them
 * to createLogRecord, which builds the timestamp, severity, body, attributes and trace ids.
 * Severity number and text both come from the inherited logTypeIndex, through logSeverity and
 * logSeverityText. generateDefaultAttributes uses isNativeErrorLog to decide whether to add
 * exception fields, and attributesFromJsonObject then flattens the merged attributes into typed
 * attributes.
 */
package com.ixtazo.plugins.oslogger.engines.puree;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.ixtazo.plugins.oslogger.enums.OSLogType;
import com.ixtazo.plugins.oslogger.helpers.OSUtils;
import com.ixtazo.plugins.oslogger.helpers.otel.Attribute;
import com.ixtazo.plugins.oslogger.helpers.otel.LogRecord;
import com.ixtazo.plugins.oslogger.helpers.otel.SeverityNumber;
import com.ixtazo.plugins.oslogger.helpers.otel.Value;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class OSPureeOTLPFilter extends OSPureeBaseFilter {

    private final Gson gson;
    /**
     * Shared formatter for the incoming "instant" string, fixed to UTC and Locale.ROOT so parsing
     * does not depend on the device's time zone or language.
     */
    private final SimpleDateFormat sdf;

    public OSPureeOTLPFilter(Gson gson) {
        this.gson = gson;
        this.sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
        this.sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    @Nullable
    @Override
    public JsonObject apply(@Nullable JsonObject jsonLog) {
        // The base filter runs first; a null from it means the log is dropped here too.
        jsonLog = super.apply(jsonLog);
        if (jsonLog == null) {
            return null;
        }

        // Check log type to ignore non-supported ones
        OSLogType logType = OSLogType.values()[logTypeIndex];
        // Trace, verbose and debug logs fall to the else branch and return null, so only these
        // four types reach the record mapping.
        if (logType == OSLogType.INFO || logType == OSLogType.WARNING || logType == OSLogType.ERROR || logType == OSLogType.FATAL) {
            // Map log object to OpenTelemetry Log Record
            try {
                LogRecord logRecord = createLogRecord(jsonLog);
                return gson.toJsonTree(logRecord).getAsJsonObject();
            } catch (ParseException e) {
                Log.w(this.getClass().getName(), "Could not parse log instant, dropping log", e);
                return null;
            }
        } else {
            return null;
        }
    }

    @NonNull
    LogRecord createLogRecord(@NonNull JsonObject jsonLog) throws ParseException {
        // Uses the current time when the log has no "instant"; a present but unparseable value
        // throws ParseException to the caller. The millisecond value is then scaled by 1,000,000,
        // so 1,500 ms becomes 1,500,000,000 ns.
        long instant = new Date().getTime();
        if (jsonLog.has("instant")) {
            Date instantMilli = sdf.parse(jsonLog.get("instant").getAsString());
            if (instantMilli != null) {
                instant = instantMilli.getTime();
            }
        }
        // Assume time precision as milliseconds and map to nanoseconds
        instant *= 1000_000;

        OSLogType logType = OSLogType.values()[logTypeIndex];
        // The number sent is the ordinal position of the chosen SeverityNumber constant, so
        // reordering that enum changes the value on the wire.
        Integer severityNumber = logSeverity(logType).ordinal();
        String severityText = logSeverityText(logType);

        // Expects a "message" field; its string becomes the record body and, for native errors,
        // also exception.message.
        Value body = new Value(jsonLog.get("message").getAsString());

        JsonObject defaultAttributes = generateDefaultAttributes(jsonLog);
        JsonObject attributes;
        // Attributes supplied by the log are combined with the defaults through OSUtils.mergeInto;
        // without them only the defaults are sent.
        if (jsonLog.has("attributes")) {
            attributes = OSUtils.mergeInto(defaultAttributes, jsonLog.get("attributes").getAsJsonObject());
        } else {
            attributes = defaultAttributes;
        }
        // Convert JSON attributes to list of attributes
        List<Attribute> attributeList = attributesFromJsonObject(attributes);

        // Fixed values: no attributes are reported as dropped, and flags is always 1.
        Integer droppedAttributesCount = 0;
        Integer flags = 1;

        String traceId;
        // traceId and spanId stay null when the log lacks them.
        if (jsonLog.has("traceId")) {
            traceId = jsonLog.get("traceId").getAsString();
        } else {
            traceId = null;
        }

        String spanId;
        if (jsonLog.has("spanId")) {
            spanId = jsonLog.get("spanId").getAsString();
        } else {
            spanId = null;
        }

        return new LogRecord(instant, severityNumber, severityText, body, attributeList, droppedAttributesCount, flags, traceId, spanId);
    }

    @NonNull
    SeverityNumber logSeverity(@NonNull OSLogType type) {
        // Maps each log type to its OpenTelemetry severity; verbose goes to TRACE2 to stay
        // distinct from trace, and any other type falls back to INFO.
        switch (type) {
            case TRACE:
                return SeverityNumber.SEVERITY_NUMBER_TRACE;
            case VERBOSE:
                return SeverityNumber.SEVERITY_NUMBER_TRACE2;
            case DEBUG:
                return SeverityNumber.SEVERITY_NUMBER_DEBUG;
            case WARNING:
                return SeverityNumber.SEVERITY_NUMBER_WARN;
            case ERROR:
                return SeverityNumber.SEVERITY_NUMBER_ERROR;
            case FATAL:
                return SeverityNumber.SEVERITY_NUMBER_FATAL;
            case INFO:
            default:
                return SeverityNumber.SEVERITY_NUMBER_INFO;
        }
    }

    @NonNull
    String logSeverityText(@NonNull OSLogType type) {
        // Human-readable severity label; trace and verbose share "Trace", and fatal is labelled
        // "Critical".
        switch (type) {
            case TRACE:
            case VERBOSE:
                return "Trace";
            case DEBUG:
                return "Debug";
            case WARNING:
                return "Warning";
            case ERROR:
                return "Error";
            case FATAL:
                return "Critical";
            case INFO:
            default:
                return "Information";
        }
    }

    @NonNull
    JsonObject generateDefaultAttributes(JsonObject jsonLog) {
        JsonObject attributes = new JsonObject();
        // Every record carries this visibility attribute; exception fields are added only for
        // native errors.
        attributes.addProperty("ixtazo.otel.access.visibility", 3);
        if (isNativeErrorLog(jsonLog)) {
            // Add error log attributes
            attributes.addProperty("exception.message", jsonLog.get("message").getAsString());
            // FATAL logs always count as native errors, with or without a "stack" field.
            if (jsonLog.has("stack")) {
                attributes.addProperty("exception.stacktrace", jsonLog.get("stack").getAsString());
            }
        }
        return attributes;
    }

    /**
     * True for every fatal log, and for an error log only when it has a "stack" field.
     */
    boolean isNativeErrorLog(@NonNull JsonObject jsonLog) {
        OSLogType logType = OSLogType.values()[logTypeIndex];
        return logType == OSLogType.FATAL || (logType == OSLogType.ERROR && jsonLog.has("stack"));
    }

    @NonNull
    List<Attribute> attributesFromJsonObject(@NonNull JsonObject attributes) {
        // Converts each entry into a typed Attribute in the object's iteration order; JSON null
        // also fails getAsJsonPrimitive and is skipped with the other non-primitives.
        List<Attribute> attributeList = new ArrayList<>(attributes.entrySet().size());
        for (Map.Entry<String, JsonElement> entry : attributes.entrySet()) {
            // TODO: support array and object attribute values

            JsonPrimitive primitiveValue;
            try {
                primitiveValue = entry.getValue().getAsJsonPrimitive();
            } catch (IllegalStateException e) {
                // Drop JSON elements other than primitive values
                continue;
            }

            // Every JSON primitive is a string, number or boolean, so each entry that gets past
            // the check yields exactly one attribute.
            if (primitiveValue.isString()) {
                attributeList.add(new Attribute(entry.getKey(), new Value(primitiveValue.getAsString())));
            } else if (primitiveValue.isNumber()) {
                attributeList.add(new Attribute(entry.getKey(), new Value(primitiveValue.getAsNumber())));
            } else if (primitiveValue.isBoolean()) {
                attributeList.add(new Attribute(entry.getKey(), new Value(primitiveValue.getAsBoolean())));
            }
        }
        return attributeList;
    }
}
