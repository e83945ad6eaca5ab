/*
 * Lists the errors the plugin reports, each pairing a numeric code from 100 to 115 with a fixed
 * message; HealthStoreException carries one of them and uses its message as the exception message.
 */
package com.ixtazo.plugins.healthfitness.data

enum class HealthFitnessError(val code: Int, val message: String) {
    INVALID_ARGUMENTS_ERROR(100, "The arguments of the action are not valid."),
    PERMISSIONS_DENIED_ERROR(101, "Not all the requested permissions were granted."),
    VARIABLE_NOT_AVAILABLE_ERROR(102, "The variable is not available."),
    OPERATION_NOT_ALLOWED_ERROR(103, "The operation type is not allowed for this variable."),
    /**
     * advancedQuery uses this both for dates that fail to parse and for an end date before the
     * start date.
     */
    INVALID_DATES_ERROR(104, "The dates are not valid, or the end date is before the start date."),
    INVALID_TIME_UNIT_ERROR(105, "The time unit is not valid."),
    READ_DATA_ERROR(106, "The data could not be read."),
    /**
     * getLastRecord reports this when the last 30 days hold no record of the variable.
     */
    NO_RECORD_FOUND_ERROR(107, "There is no record of this variable."),
    WRITE_DATA_ERROR(108, "The data could not be written."),
    WRITE_VALUE_NOT_SUPPORTED_ERROR(109, "This variable can't be written with a single value."),
    INVALID_COMPARISON_ERROR(110, "The comparison is not valid."),
    INVALID_NOTIFICATION_FREQUENCY_ERROR(111, "The notification frequency is not valid."),
    BACKGROUND_JOB_NOT_FOUND_ERROR(112, "The background job does not exist."),
    BACKGROUND_JOB_GENERIC_ERROR(113, "The background job could not be stored."),
    DISABLE_HEALTH_CONNECT_ERROR(114, "Health Connect could not be disconnected."),
    OPEN_HEALTH_CONNECT_ERROR(115, "Health Connect could not be opened.")
}
