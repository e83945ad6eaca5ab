/*
 * Loads every record of one type within a time range from Health Connect by following page tokens.
 */
package com.ixtazo.plugins.healthfitness.helpers

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import kotlin.reflect.KClass

class HealthConnectHelper : HealthConnectHelperInterface {

    /**
     * Reads every page of the range, oldest record first.
     */
    override suspend fun readRecords(
        client: HealthConnectClient,
        type: KClass<out Record>,
        timeRangeFilter: TimeRangeFilter
    ): List<Record> {
        val records = mutableListOf<Record>()
        var pageToken: String? = null
        // Each request asks for up to PAGE_SIZE records, and the loop ends when a response has no
        // page token. All pages stay in memory, and an exception on any page means the call
        // returns nothing.
        do {
            val response = client.readRecords(
                ReadRecordsRequest(
                    recordType = type,
                    timeRangeFilter = timeRangeFilter,
                    pageSize = PAGE_SIZE,
                    pageToken = pageToken
                )
            )
            records.addAll(response.records)
            pageToken = response.pageToken
        } while (pageToken != null)
        return records
    }

    private companion object {
        const val PAGE_SIZE = 1000
    }
}
