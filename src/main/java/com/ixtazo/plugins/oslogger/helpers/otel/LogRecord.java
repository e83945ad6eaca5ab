/*
 * Immutable and without getters, so its fields are reached only by reflection, as a serializer
 * such as Gson does. The boxed types let any field stay null, and Gson skips nulls by default, so
 * unset optional fields are left out of the JSON.
 */
package com.ixtazo.plugins.oslogger.helpers.otel;

import java.util.List;

/** An OTLP LogRecord, in OTLP/JSON's field names. */
public class LogRecord {
    /**
     * Nanoseconds since the Unix epoch: 1.5 s after it is 1500000000.
     */
    private final Long timeUnixNano;
    private final Integer severityNumber;
    private final String severityText;
    private final Value body;
    private final List<Attribute> attributes;
    private final Integer droppedAttributesCount;
    private final Integer flags;
    private final String traceId;
    private final String spanId;

    public LogRecord(Long timeUnixNano, Integer severityNumber, String severityText, Value body,
                     List<Attribute> attributes, Integer droppedAttributesCount, Integer flags,
                     String traceId, String spanId) {
        this.timeUnixNano = timeUnixNano;
        this.severityNumber = severityNumber;
        this.severityText = severityText;
        this.body = body;
        this.attributes = attributes;
        this.droppedAttributesCount = droppedAttributesCount;
        this.flags = flags;
        this.traceId = traceId;
        this.spanId = spanId;
    }
}
