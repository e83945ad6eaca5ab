package com.ixtazo.plugins.oslogger.enums;

/**
 * The app sends a log's type as its index in this order.
 */
public enum OSLogType {
    TRACE, VERBOSE, DEBUG, INFO, WARNING, ERROR, FATAL
}
