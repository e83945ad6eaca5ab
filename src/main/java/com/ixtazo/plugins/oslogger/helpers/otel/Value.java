/*
 * Each constructor sets one field and leaves the rest null, so a serializer that skips nulls
 * writes a single value key.
 */
package com.ixtazo.plugins.oslogger.helpers.otel;

/** An OTLP AnyValue: one of its fields is set. */
public class Value {
    private String stringValue;
    private Long intValue;
    private Double doubleValue;
    private Boolean boolValue;

    public Value(String value) {
        this.stringValue = value;
    }

    public Value(Number value) {
        // Whole numbers become intValue: 3.0 gives 3, while 3.5 stays doubleValue 3.5.
        if (value.doubleValue() == value.longValue()) {
            this.intValue = value.longValue();
        } else {
            this.doubleValue = value.doubleValue();
        }
    }

    public Value(Boolean value) {
        this.boolValue = value;
    }
}
