/*
 * Describes how one variable is read and summarised, and the result types queries return.
 */
package com.ixtazo.plugins.healthfitness.data.types

import androidx.health.connect.client.aggregate.AggregateMetric
import androidx.health.connect.client.records.Record
import com.ixtazo.plugins.healthfitness.data.HealthEnumOperationType
import java.time.LocalDateTime
import kotlin.reflect.KClass

/**
 * A key in operationTypes means the operation is allowed; a null set makes advancedQuery compute
 * blocks from raw records, while a set makes it ask Health Connect to aggregate and read the set's
 * first metric.
 */
class HealthVariable(
    val operationTypes: Map<HealthEnumOperationType, Set<AggregateMetric<*>>?>,
    val type: KClass<out Record>,
    val getValue: (Any) -> ValueRecordResult,
    val healthQueryReturnType: (Int, Record, (Any) -> ValueRecordResult, Boolean) -> HealthQueryReturnType
)

data class ValueRecordResult(
    val value: List<Float>,
    val startDate: LocalDateTime? = null,
    val endDate: LocalDateTime? = null
) {
    /**
     * Throws NoSuchElementException when the value list is empty.
     */
    fun first() = value.first()
}

data class HealthQueryReturnType(
    val dataPoints: List<HealthDataPoint>,
    val values: List<HealthAdvancedQueryResponseBlock>
)

data class HealthDataPoint(val startDate: String, val value: Float)

data class HealthAdvancedQueryResponseBlock(
    val block: Int,
    val startDate: Long,
    val endDate: Long,
    val values: List<Float>,
    val metadata: String? = null
)

data class HealthAdditionalData(val type: String, val id: String)
