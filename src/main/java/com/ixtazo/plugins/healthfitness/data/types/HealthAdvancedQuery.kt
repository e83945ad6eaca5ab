/*
 * Carries advanced-query input as received, every field nullable and checked by advancedQuery, and
 * the output of blocks plus optional data points.
 */
package com.ixtazo.plugins.healthfitness.data.types

data class HealthAdvancedQueryParameters(
    val variable: String?,
    val startDate: String?,
    val endDate: String?,
    val operationType: String?,
    val timeUnit: String?,
    val timeUnitGrouping: Int?,
    val advancedQueryReturnType: Boolean?
)

data class HealthAdvancedQueryResponse(
    val results: List<HealthAdvancedQueryResponseBlock>,
    val dataPoints: List<HealthDataPoint>?
)
