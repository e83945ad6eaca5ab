/*
 * A job list is one results array of items; in each item, value, notificationFrequencyGrouping and
 * isActive are never null, unlike the rest.
 */
package com.ixtazo.plugins.healthfitness.background

data class BackgroundJobsResponse(val results: List<BackgroundJobsResponseItem>)

data class BackgroundJobsResponseItem(
    val id: String,
    val variable: String?,
    val comparison: String?,
    val value: Float,
    val timeUnit: String?,
    val timeUnitGrouping: Int?,
    val notificationFrequency: String?,
    val notificationFrequencyGrouping: Int,
    val isActive: Boolean,
    val notificationHeader: String?,
    val notificationBody: String?
)
