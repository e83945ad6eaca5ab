/*
 * Reads all records of one type in a time range; HealthConnectDataManager uses it for last-record
 * lookups, raw queries and background checks.
 */
package com.ixtazo.plugins.healthfitness.helpers

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.time.TimeRangeFilter
import kotlin.reflect.KClass

interface HealthConnectHelperInterface {
    suspend fun readRecords(
        client: HealthConnectClient,
        type: KClass<out Record>,
        timeRangeFilter: TimeRangeFilter
    ): List<Record>
}
