package com.ixtazo.plugins.healthfitness.background

/**
 * A job notifies when the average of the variable over the last timeUnitGrouping time units
 * compares to value by comparison, at most once per notificationFrequencyGrouping
 * notificationFrequency units.
 */
data class BackgroundJobParameters(
    val variable: String?,
    val comparison: String?,
    val value: Float?,
    val timeUnit: String?,
    val timeUnitGrouping: Int?,
    val notificationHeader: String?,
    val notificationBody: String?,
    val notificationFrequency: String?,
    val notificationFrequencyGrouping: Int?
)

/** Only the fields that are given change. */
data class UpdateBackgroundJobParameters(
    val id: String?,
    val comparison: String?,
    val value: Float?,
    val notificationHeader: String?,
    val notificationBody: String?,
    val notificationFrequency: String?,
    val notificationFrequencyGrouping: Int?,
    val isActive: Boolean?
)
