package stubs.healthconnect;

import androidx.health.connect.client.aggregate.AggregateMetric;
import androidx.health.connect.client.request.AggregateGroupByDurationRequest;
import androidx.health.connect.client.request.AggregateGroupByPeriodRequest;
import androidx.health.connect.client.time.TimeRangeFilter;

import java.time.Duration;
import java.time.Period;
import java.util.Set;

/** The request fields that connect-client keeps module-internal, read for LocalHealthConnectClient. */
final class AggregateRequests {
    private AggregateRequests() {
    }

    static Set<AggregateMetric<?>> metrics(AggregateGroupByDurationRequest request) {
        return request.getMetrics$connect_client_release();
    }

    static TimeRangeFilter timeRangeFilter(AggregateGroupByDurationRequest request) {
        return request.getTimeRangeFilter$connect_client_release();
    }

    static Duration slicer(AggregateGroupByDurationRequest request) {
        return request.getTimeRangeSlicer$connect_client_release();
    }

    static Set<AggregateMetric<?>> metrics(AggregateGroupByPeriodRequest request) {
        return request.getMetrics$connect_client_release();
    }

    static TimeRangeFilter timeRangeFilter(AggregateGroupByPeriodRequest request) {
        return request.getTimeRangeFilter$connect_client_release();
    }

    static Period slicer(AggregateGroupByPeriodRequest request) {
        return request.getTimeRangeSlicer$connect_client_release();
    }
}
