/*
 * Defines one HealthVariable descriptor for each of six Health Connect record types: heart rate,
 * sleep session, blood pressure, blood glucose, oxygen saturation and body temperature. Each
 * descriptor maps operation types to a set of Health Connect aggregate metrics, or to null where
 * none is given, and names the record class. Its getValue lambda turns a record, or a piece of
 * one, into a ValueRecordResult. Its healthQueryReturnType lambda turns one read record into a
 * HealthQueryReturnType by calling the getValue function it is handed, and builds timestamped data
 * points only when the boolean flag is true.
 */
package com.ixtazo.plugins.healthfitness.data.variables

import androidx.health.connect.client.records.BloodGlucoseRecord
import androidx.health.connect.client.records.BloodPressureRecord
import androidx.health.connect.client.records.BodyTemperatureRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.OxygenSaturationRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.units.Pressure
import com.google.gson.Gson
import com.ixtazo.plugins.healthfitness.data.HealthEnumOperationType
import com.ixtazo.plugins.healthfitness.data.HealthRecordsObject
import com.ixtazo.plugins.healthfitness.data.types.HealthAdditionalData
import com.ixtazo.plugins.healthfitness.data.types.HealthAdvancedQueryResponseBlock
import com.ixtazo.plugins.healthfitness.data.types.HealthDataPoint
import com.ixtazo.plugins.healthfitness.data.types.HealthQueryReturnType
import com.ixtazo.plugins.healthfitness.data.types.HealthVariable
import com.ixtazo.plugins.healthfitness.data.types.ValueRecordResult
import com.ixtazo.plugins.healthfitness.utils.toLocalDateTime
import java.time.Duration

/**
 * Holds the descriptors as plain vals, so each one is built once when the object is first touched
 * and shared after that.
 */
object SubsetHealthForHealth {

    /**
     * AVERAGE, MAX and MIN each point at the matching HeartRateRecord aggregate metric, while RAW
     * has no metric set.
     */
    val heartRateVariable = HealthVariable(
        operationTypes = mapOf(
            HealthEnumOperationType.RAW to null,
            HealthEnumOperationType.AVERAGE to setOf(HeartRateRecord.BPM_AVG),
            HealthEnumOperationType.MAX to setOf(HeartRateRecord.BPM_MAX),
            HealthEnumOperationType.MIN to setOf(HeartRateRecord.BPM_MIN)
        ),
        type = HeartRateRecord::class,
        getValue = { sample ->
            when (sample) {
                is HeartRateRecord.Sample -> {
                    // A lone sample carries only a time, not a range, so the result has one value
                    // and no dates.
                    ValueRecordResult(
                        value = listOf(sample.beatsPerMinute.toFloat())
                    )
                }

                is HeartRateRecord -> {
                    // A whole record gives one value per sample, in sample order; a record with no
                    // samples gives an empty list with the record's start and end.
                    ValueRecordResult(
                        value = sample.samples.map { it.beatsPerMinute.toFloat() },
                        startDate = sample.startTime.toLocalDateTime(),
                        endDate = sample.endTime.toLocalDateTime()
                    )
                }

                else -> {
                    // Any other input type ends the read with an exception rather than producing
                    // an empty result.
                    throw Exception("Error while reading HeartRateRecord in getValue call")
                }
            }
        },
        healthQueryReturnType = { index, record, getValue, datapoints ->
            val hrRecord = record as HeartRateRecord
            val valueList = mutableListOf<Float>()
            val dataPointList = mutableListOf<HealthDataPoint>()
            hrRecord.samples.forEach {
                // getValue runs on each sample and only its first value is kept, so a 72 bpm
                // sample adds 72.0 to valueList.
                val valueRecord = getValue(it)
                valueList.add(valueRecord.first())
                // Each data point is stamped with the sample's own time, not the record's start,
                // so points stay spread across the record's interval.
                val dataPointSerie =
                    if (datapoints) listOf(
                        HealthRecordsObject.createDataPoint(
                            it.time.toLocalDateTime(),
                            valueRecord.first()
                        )
                    ) else emptyList()
                // Adding an empty list when data points are off keeps dataPointList empty, while
                // valueList is filled either way.
                dataPointList.addAll(dataPointSerie)
            }

            HealthRecordsObject.createHealthQueryReturnType(
                dataType = index,
                startDate = hrRecord.startTime,
                endDate = hrRecord.endTime,
                values = valueList,
                dataPoints = dataPointList
            )
        })

    /**
     * Only SUM has an aggregate metric here, the total sleep duration; the other operation types
     * map to null.
     */
    val sleepVariable = HealthVariable(
        operationTypes = mapOf(
            HealthEnumOperationType.RAW to null,
            HealthEnumOperationType.AVERAGE to null,
            HealthEnumOperationType.SUM to setOf(SleepSessionRecord.SLEEP_DURATION_TOTAL),
            HealthEnumOperationType.MAX to null,
            HealthEnumOperationType.MIN to null
        ),
        type = SleepSessionRecord::class,
        getValue = { sample ->
            when (sample) {
                is Duration -> {
                    // The Duration is cut down to whole minutes, so 7h45m30s becomes 465.0.
                    ValueRecordResult(
                        value = listOf(sample.toMinutes().toFloat()),
                    )
                }

                is SleepSessionRecord -> {
                    // A session without stages still yields one 0.0 value, so callers that read
                    // the first value do not hit an empty list.
                    if (sample.stages.isEmpty()) {
                        ValueRecordResult(
                            value = listOf(0.0F),
                            startDate = sample.startTime.toLocalDateTime(),
                            endDate = sample.endTime.toLocalDateTime()
                        )
                    } else {
                        // The values are stage type ids turned into floats, not stage lengths, one
                        // per stage in stage order.
                        ValueRecordResult(
                            value = sample.stages.map { it.stage.toFloat() },
                            startDate = sample.startTime.toLocalDateTime(),
                            endDate = sample.endTime.toLocalDateTime()
                        )
                    }
                }

                is SleepSessionRecord.Stage -> {
                    // A single stage gives its id as the only value and keeps its own start and
                    // end times.
                    ValueRecordResult(
                        value = listOf(sample.stage.toFloat()),
                        startDate = sample.startTime.toLocalDateTime(),
                        endDate = sample.endTime.toLocalDateTime()
                    )
                }

                else -> {
                    throw Exception("Error while reading SleepSessionRecord in getValue call")
                }
            }
        },
        healthQueryReturnType = { position, record, getValue, includeDataPoint ->

            val sleepRecord = record as SleepSessionRecord
            val gson by lazy { Gson() }
            val healthAdvancedQueryResponseBlock = mutableListOf<HealthAdvancedQueryResponseBlock>()
            val healthDataPointList = mutableListOf<HealthDataPoint>()
            sleepRecord.stages.forEachIndexed { index, stage ->
                val stringValue = HealthSleepStage.getStringValueById(stage.stage)
                // The metadata pairs the stage's text name with its numeric id as a string and is
                // serialized to JSON for each block. Gson is created lazily, so a session with no
                // stages never builds it.
                val metadata = HealthAdditionalData(
                    type = stringValue,
                    id = stage.stage.toString()
                )
                // The result's first value is the stage id as a float, and it is used both for the
                // data point and for the block's single value.
                val valueRecord = getValue(stage)
                val dataPointSerie =
                    if (includeDataPoint) listOf(
                        HealthRecordsObject.createDataPoint(
                            stage.startTime.toLocalDateTime(),
                            valueRecord.first()
                        )
                    ) else emptyList()
                // Data points are stamped with each stage's start time, so there is one point per
                // stage when the flag is set.
                healthDataPointList.addAll(dataPointSerie)
                // Each stage becomes its own block, and the block's dataType is that stage's index
                // within the session. A session with three stages gives blocks 0, 1 and 2.
                healthAdvancedQueryResponseBlock.add(
                    HealthRecordsObject.createHealthAdvancedQueryResponseBlock(
                        dataType = index,
                        startDate = stage.startTime,
                        endDate = stage.endTime,
                        values = listOf(valueRecord.first()),
                        metadata = gson.toJson(metadata)
                    )
                )
            }
            HealthQueryReturnType(
                dataPoints = healthDataPointList,
                values = healthAdvancedQueryResponseBlock
            )
        }
    )

    /**
     * No operation type has an aggregate metric. The query lambda calls getValue on the systolic
     * and diastolic Pressure values separately, so a 120/80 reading gives values [120.0, 80.0].
     * Start and end both use the reading's instant, and any data point carries only the systolic
     * value.
     */
    val bloodPressureVariable = HealthVariable(
        operationTypes = mapOf(
            HealthEnumOperationType.RAW to null,
            HealthEnumOperationType.MIN to null,
            HealthEnumOperationType.MAX to null,
            HealthEnumOperationType.AVERAGE to null
        ),
        type = BloodPressureRecord::class,
        getValue = {
            when (it) {
                is Pressure ->
                    ValueRecordResult(
                        value = listOf(it.inMillimetersOfMercury.toFloat()),
                    )

                is BloodPressureRecord ->
                    ValueRecordResult(
                        value = listOf(
                            it.systolic.inMillimetersOfMercury.toFloat(),
                            it.diastolic.inMillimetersOfMercury.toFloat()
                        ),
                        startDate = it.time.toLocalDateTime(),
                        endDate = it.time.toLocalDateTime()
                    )

                else -> {
                    // Reached for anything that is neither a Pressure nor a BloodPressureRecord.
                    throw Exception("Error while reading Pressure in getValue call")
                }
            }
        },
        healthQueryReturnType = { index, record, getValue, includeDataPoint ->
            val bloodPressureRecord = record as BloodPressureRecord
            val valueSystolic = getValue(bloodPressureRecord.systolic)
            val valueDiastolic = getValue(bloodPressureRecord.diastolic)
            val dataPointSerie =
                if (includeDataPoint) listOf(
                    HealthRecordsObject.createDataPoint(
                        bloodPressureRecord.time.toLocalDateTime(),
                        valueSystolic.first()
                    )
                ) else emptyList()

            HealthRecordsObject.createHealthQueryReturnType(
                dataType = index,
                startDate = bloodPressureRecord.time,
                endDate = bloodPressureRecord.time,
                values = listOf(valueSystolic.first(), valueDiastolic.first()),
                dataPoints = dataPointSerie
            )
        }
    )

    /**
     * The glucose level is read in millimoles per liter. The query lambda hands the record to
     * processHealthAdvancedQueryResponseBlock with the reading's instant as both start and end,
     * because the record has a single time.
     */
    val bloodGlucoseVariable = HealthVariable(
        operationTypes = mapOf(
            HealthEnumOperationType.RAW to null,
            HealthEnumOperationType.AVERAGE to null,
            HealthEnumOperationType.MAX to null,
            HealthEnumOperationType.MIN to null
        ),
        type = BloodGlucoseRecord::class,
        getValue = {
            when (it) {
                is BloodGlucoseRecord ->
                    ValueRecordResult(
                        value = listOf(it.level.inMillimolesPerLiter.toFloat()),
                        startDate = it.time.toLocalDateTime(),
                        endDate = it.time.toLocalDateTime()
                    )

                else -> {
                    // Any input other than a BloodGlucoseRecord throws.
                    throw Exception("Error while reading BloodGlucoseRecord in getValue call")
                }
            }
        },
        healthQueryReturnType = { index, record, getValue, includeDataPoint ->
            val bloodSugarRecord = record as BloodGlucoseRecord
            HealthRecordsObject.processHealthAdvancedQueryResponseBlock(
                index,
                includeDataPoint,
                bloodSugarRecord,
                bloodSugarRecord.time,
                bloodSugarRecord.time,
                getValue
            )
        }
    )

    /**
     * The value is the Percentage's number as stored, so a 97 percent reading becomes 97.0. The
     * query lambda passes the record's single time as both start and end to the shared helper.
     */
    val oxygenSaturationVariable = HealthVariable(
        operationTypes = mapOf(
            HealthEnumOperationType.RAW to null,
            HealthEnumOperationType.AVERAGE to null,
            HealthEnumOperationType.MAX to null,
            HealthEnumOperationType.MIN to null
        ),
        type = OxygenSaturationRecord::class,
        getValue = {
            when (it) {
                is OxygenSaturationRecord ->
                    ValueRecordResult(
                        value = listOf(it.percentage.value.toFloat()),
                        startDate = it.time.toLocalDateTime(),
                        endDate = it.time.toLocalDateTime()
                    )

                else -> {
                    // Any input other than an OxygenSaturationRecord throws.
                    throw Exception("Error while reading OxygenSaturationRecord in getValue call")
                }
            }
        },
        healthQueryReturnType = { index, record, getValue, includeDataPoint ->
            val oxygenSaturationRecord = record as OxygenSaturationRecord
            HealthRecordsObject.processHealthAdvancedQueryResponseBlock(
                index,
                includeDataPoint,
                oxygenSaturationRecord,
                oxygenSaturationRecord.time,
                oxygenSaturationRecord.time,
                getValue
            )
        }
    )


    /**
     * The temperature is read in Celsius. The query lambda follows the same single-instant pattern
     * as glucose and oxygen saturation, with start equal to end.
     */
    val bodyTemperatureVariable = HealthVariable(
        operationTypes = mapOf(
            HealthEnumOperationType.RAW to null,
            HealthEnumOperationType.AVERAGE to null,
            HealthEnumOperationType.MAX to null,
            HealthEnumOperationType.MIN to null
        ),
        type = BodyTemperatureRecord::class,
        getValue = {
            when (it) {
                is BodyTemperatureRecord ->
                    ValueRecordResult(
                        value = listOf(it.temperature.inCelsius.toFloat()),
                        startDate = it.time.toLocalDateTime(),
                        endDate = it.time.toLocalDateTime()
                    )

                else -> {
                    // Any input other than a BodyTemperatureRecord throws.
                    throw Exception("Error while reading BodyTemperatureRecord in getValue call")
                }
            }
        },
        healthQueryReturnType = { index, record, getValue, includeDataPoint ->
            val bodyTemperatureRecord = record as BodyTemperatureRecord
            HealthRecordsObject.processHealthAdvancedQueryResponseBlock(
                index,
                includeDataPoint,
                bodyTemperatureRecord,
                bodyTemperatureRecord.time,
                bodyTemperatureRecord.time,
                getValue
            )
        }
    )
}
