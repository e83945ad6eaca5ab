/*
 * The grouped aggregate calls here handle only BPM_AVG, BPM_MAX, BPM_MIN and SLEEP_DURATION_TOTAL,
 * and any other metric throws UnsupportedOperationException, whereas Health Connect also
 * aggregates its other metrics, such as step totals.
 */
package stubs.healthconnect

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.aggregate.AggregateMetric
import androidx.health.connect.client.aggregate.AggregationResult
import androidx.health.connect.client.aggregate.AggregationResultGroupedByDuration
import androidx.health.connect.client.aggregate.AggregationResultGroupedByPeriod
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.request.AggregateGroupByDurationRequest
import androidx.health.connect.client.request.AggregateGroupByPeriodRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.testing.FakeHealthConnectClient
import androidx.health.connect.client.testing.FakePermissionController
import androidx.health.connect.client.time.TimeRangeFilter
import com.ixtazo.plugins.healthfitness.utils.toInstant
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import kotlin.reflect.KClass
import androidx.health.connect.client.testing.AggregationResult as aggregationResultOf

/**
 * Stand-in for Health Connect, a device service that can't run here. connect-testing's
 * FakeHealthConnectClient stores, reads and grants permissions; its aggregate calls only replay
 * canned answers, so this client computes the grouped aggregates of BPM_AVG, BPM_MAX, BPM_MIN and
 * SLEEP_DURATION_TOTAL from the stored records and hands every other call to the fake.
 */
class LocalHealthConnectClient(
    val permissions: FakePermissionController = FakePermissionController(grantAll = false),
    private val fake: FakeHealthConnectClient = FakeHealthConnectClient(permissionController = permissions)
) : HealthConnectClient by fake {

    override suspend fun aggregateGroupByDuration(
        request: AggregateGroupByDurationRequest
    ): List<AggregationResultGroupedByDuration> {
        val filter = AggregateRequests.timeRangeFilter(request)
        val groups = mutableListOf<AggregationResultGroupedByDuration>()
        var start = filter.startTime!!
        while (start.isBefore(filter.endTime!!)) {
            val end = minOf(start.plus(AggregateRequests.slicer(request)), filter.endTime!!)
            aggregate(AggregateRequests.metrics(request), start, end)?.let {
                groups.add(AggregationResultGroupedByDuration(it, start, end, ZoneId.systemDefault().rules.getOffset(start)))
            }
            start = end
        }
        return groups
    }

    override suspend fun aggregateGroupByPeriod(
        request: AggregateGroupByPeriodRequest
    ): List<AggregationResultGroupedByPeriod> {
        val filter = AggregateRequests.timeRangeFilter(request)
        val groups = mutableListOf<AggregationResultGroupedByPeriod>()
        var start = filter.localStartTime!!
        while (start.isBefore(filter.localEndTime!!)) {
            val end = minOf(start.plus(AggregateRequests.slicer(request)), filter.localEndTime!!)
            aggregate(AggregateRequests.metrics(request), start.toInstant(), end.toInstant())?.let {
                groups.add(AggregationResultGroupedByPeriod(it, start, end))
            }
            start = end
        }
        return groups
    }

    /** Null when no record falls in [start, end). */
    @Suppress("UNCHECKED_CAST")
    private suspend fun aggregate(metrics: Set<AggregateMetric<*>>, start: Instant, end: Instant): AggregationResult? {
        val values = mutableMapOf<AggregateMetric<Any>, Any>()
        for (metric in metrics) {
            val value: Any? = when (metric) {
                HeartRateRecord.BPM_AVG, HeartRateRecord.BPM_MAX, HeartRateRecord.BPM_MIN -> {
                    val bpm = readAll(HeartRateRecord::class).flatMap { it.samples }
                        .filter { !it.time.isBefore(start) && it.time.isBefore(end) }
                        .map { it.beatsPerMinute }
                    when {
                        bpm.isEmpty() -> null
                        metric == HeartRateRecord.BPM_AVG -> bpm.average().toLong()
                        metric == HeartRateRecord.BPM_MAX -> bpm.max()
                        else -> bpm.min()
                    }
                }
                SleepSessionRecord.SLEEP_DURATION_TOTAL -> readAll(SleepSessionRecord::class)
                    .filter { !it.startTime.isBefore(start) && it.startTime.isBefore(end) }
                    .map { Duration.between(it.startTime, it.endTime) }
                    .reduceOrNull(Duration::plus)
                else -> throw UnsupportedOperationException("No aggregation for $metric here")
            }
            value?.let { values[metric as AggregateMetric<Any>] = it }
        }
        return if (values.isEmpty()) null else aggregationResultOf(metrics = values)
    }

    private suspend fun <T : Record> readAll(type: KClass<T>): List<T> =
        fake.readRecords(ReadRecordsRequest(type, TimeRangeFilter(), pageSize = 5000)).records
}
