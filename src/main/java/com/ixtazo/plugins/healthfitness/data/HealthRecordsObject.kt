/*
 * Shapes query results into the plugin's response types. Data points carry their start as local
 * date-time text, blocks carry their bounds as epoch seconds, and
 * processHealthAdvancedQueryResponseBlock puts one record's values into a one-block result.
 */
package com.ixtazo.plugins.healthfitness.data

import androidx.health.connect.client.records.Record
import com.ixtazo.plugins.healthfitness.data.types.HealthAdvancedQueryResponseBlock
import com.ixtazo.plugins.healthfitness.data.types.HealthDataPoint
import com.ixtazo.plugins.healthfitness.data.types.HealthQueryReturnType
import com.ixtazo.plugins.healthfitness.data.types.ValueRecordResult
import com.ixtazo.plugins.healthfitness.utils.toLocalDateTime
import java.time.Instant
import java.time.LocalDateTime

object HealthRecordsObject {

    /**
     * LocalDateTime.toString gives ISO-8601 text with no zone or offset, so the time is
     * device-local.
     */
    fun createDataPoint(startDate: LocalDateTime, value: Float) =
        HealthDataPoint(startDate.toString(), value)

    /**
     * epochSecond drops any fraction of a second, so an instant 1.9 seconds past a whole second
     * keeps only that second.
     */
    fun createHealthAdvancedQueryResponseBlock(
        dataType: Int,
        startDate: Instant,
        endDate: Instant,
        values: List<Float>,
        metadata: String? = null
    ) = HealthAdvancedQueryResponseBlock(dataType, startDate.epochSecond, endDate.epochSecond, values, metadata)

    fun createHealthQueryReturnType(
        dataType: Int,
        startDate: Instant,
        endDate: Instant,
        values: List<Float>,
        dataPoints: List<HealthDataPoint>
    ) = HealthQueryReturnType(
        dataPoints = dataPoints,
        values = listOf(createHealthAdvancedQueryResponseBlock(dataType, startDate, endDate, values))
    )

    /**
     * One block with the values that getValue gives for the whole record.
     */
    fun processHealthAdvancedQueryResponseBlock(
        index: Int,
        includeDataPoint: Boolean,
        record: Record,
        startDate: Instant,
        endDate: Instant,
        getValue: (Any) -> ValueRecordResult
    ): HealthQueryReturnType {
        val valueRecord = getValue(record)
        // Only the first value becomes the data point, so a record whose getValue list is empty
        // throws here when data points are requested.
        val dataPoints =
            if (includeDataPoint) listOf(createDataPoint(startDate.toLocalDateTime(), valueRecord.first()))
            else emptyList()
        // index becomes the block number.
        return createHealthQueryReturnType(index, startDate, endDate, valueRecord.value, dataPoints)
    }
}
