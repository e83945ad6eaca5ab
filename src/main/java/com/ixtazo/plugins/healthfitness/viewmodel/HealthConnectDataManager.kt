/*
 * Carries out the plugin's Health Connect and background-job operations. Permissions are built
 * from variable names, and reads and writes go through Health Connect, with failures turned into
 * HealthFitnessError values. Advanced queries return one block per raw record, bucket raw records
 * locally, or let Health Connect aggregate. Jobs are kept in the database, and checkBackgroundJobs
 * compares recent data with each active job. getLastRecord reads with the helper passed to it,
 * while advancedQuery and checkBackgroundJobs use the helper given at construction.
 */
package com.ixtazo.plugins.healthfitness.viewmodel

import android.app.NotificationManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.BloodGlucoseRecord
import androidx.health.connect.client.records.BodyTemperatureRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.OxygenSaturationRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.request.AggregateGroupByDurationRequest
import androidx.health.connect.client.request.AggregateGroupByPeriodRequest
import androidx.health.connect.client.time.TimeRangeFilter
import androidx.health.connect.client.units.BloodGlucose
import androidx.health.connect.client.units.Percentage
import androidx.health.connect.client.units.Temperature
import com.ixtazo.plugins.healthfitness.background.BackgroundJobParameters
import com.ixtazo.plugins.healthfitness.background.BackgroundJobService
import com.ixtazo.plugins.healthfitness.background.BackgroundJobsResponse
import com.ixtazo.plugins.healthfitness.background.BackgroundJobsResponseItem
import com.ixtazo.plugins.healthfitness.background.UpdateBackgroundJobParameters
import com.ixtazo.plugins.healthfitness.background.database.BackgroundJob
import com.ixtazo.plugins.healthfitness.background.database.BackgroundJobDatabase
import com.ixtazo.plugins.healthfitness.data.HealthEnumOperationType
import com.ixtazo.plugins.healthfitness.data.HealthFitnessError
import com.ixtazo.plugins.healthfitness.data.HealthRecord
import com.ixtazo.plugins.healthfitness.data.HealthRecordsObject
import com.ixtazo.plugins.healthfitness.data.types.HealthAdvancedQueryParameters
import com.ixtazo.plugins.healthfitness.data.types.HealthAdvancedQueryResponse
import com.ixtazo.plugins.healthfitness.data.types.HealthAdvancedQueryResponseBlock
import com.ixtazo.plugins.healthfitness.data.types.HealthFitnessGroupPermission
import com.ixtazo.plugins.healthfitness.data.types.HealthFitnessPermission
import com.ixtazo.plugins.healthfitness.data.types.HealthVariable
import com.ixtazo.plugins.healthfitness.helpers.ActivityTransitionHelperInterface
import com.ixtazo.plugins.healthfitness.helpers.AlarmManagerHelperInterface
import com.ixtazo.plugins.healthfitness.helpers.HealthConnectHelper
import com.ixtazo.plugins.healthfitness.helpers.HealthConnectHelperInterface
import com.ixtazo.plugins.healthfitness.store.HealthStoreException
import com.ixtazo.plugins.healthfitness.utils.toInstant
import com.ixtazo.plugins.healthfitness.utils.toLocalDateTime
import java.time.Duration
import java.time.Instant
import java.time.Period
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.UUID

/**
 * Does the plugin's work against Health Connect and the background-job database, which it holds
 * from its construction.
 */
class HealthConnectDataManager(
    private val database: BackgroundJobDatabase,
    private val healthConnectHelper: HealthConnectHelperInterface = HealthConnectHelper()
) : HealthConnectDataManagerInterface {

    /**
     * Custom permissions come first, and an unknown variable name throws before any group is
     * added. An access type other than READ, WRITE or READWRITE, null included, adds nothing. The
     * set keeps each permission once, so READ on HEART_RATE plus an active all-variables group
     * with READWRITE gives the heart-rate read and write permissions once each.
     */
    override fun setPermissionVariables(
        customPermissions: Array<HealthFitnessPermission>,
        allVariables: HealthFitnessGroupPermission,
        fitnessVariables: HealthFitnessGroupPermission,
        healthVariables: HealthFitnessGroupPermission,
        profileVariables: HealthFitnessGroupPermission
    ): Set<String> {
        val permissions = mutableSetOf<String>()
        fun add(records: List<HealthRecord>, accessType: String?) = records.forEach {
            if (accessType == READ || accessType == READ_WRITE) {
                permissions.add(HealthPermission.getReadPermission(it.variable.type))
            }
            if (accessType == WRITE || accessType == READ_WRITE) {
                permissions.add(HealthPermission.getWritePermission(it.variable.type))
            }
        }
        customPermissions.forEach {
            val record = HealthRecord.fromName(it.variable)
                ?: throw HealthStoreException(HealthFitnessError.VARIABLE_NOT_AVAILABLE_ERROR)
            add(listOf(record), it.accessType)
        }
        val records = HealthRecord.values().toList()
        // Each active group adds its records; the all-variables group covers every entry, and
        // because every HealthRecord is in HEALTH, the fitness and profile groups add nothing.
        listOf(
            allVariables to records,
            fitnessVariables to records.filter { it.group == HealthRecord.FITNESS_GROUP },
            healthVariables to records.filter { it.group == HealthRecord.HEALTH_GROUP },
            profileVariables to records.filter { it.group == HealthRecord.PROFILE_GROUP }
        ).filter { it.first.isActive }.forEach { (group, groupRecords) -> add(groupRecords, group.accessType) }
        return permissions
    }

    /**
     * Takes the list's last element, which is the newest when records come oldest first, as
     * HealthConnectHelper returns them.
     */
    override suspend fun getLastRecord(
        healthRecord: HealthRecord,
        healthConnectClient: HealthConnectClient,
        healthConnectHelper: HealthConnectHelperInterface,
        onSuccess: (List<Float>) -> Unit,
        onError: (HealthFitnessError) -> Unit
    ) {
        val records = try {
            healthConnectHelper.readRecords(
                healthConnectClient,
                healthRecord.variable.type,
                TimeRangeFilter.after(Instant.now().minus(LAST_RECORD_WINDOW))
            )
        } catch (e: Exception) {
            onError(HealthFitnessError.READ_DATA_ERROR)
            return
        }
        val record = records.lastOrNull()
        if (record == null) {
            onError(HealthFitnessError.NO_RECORD_FOUND_ERROR)
            return
        }
        onSuccess(healthRecord.variable.getValue(record).value)
    }

    /**
     * Writes one manual entry at the current instant with the device's current zone offset. Heart
     * rate, blood glucose, oxygen saturation and body temperature take a single value; sleep and
     * blood pressure get WRITE_VALUE_NOT_SUPPORTED_ERROR. Records are built inside the try, so a
     * constructor exception is reported as WRITE_DATA_ERROR, like a failed insert.
     */
    override suspend fun writeData(
        healthRecord: HealthRecord,
        value: Double,
        healthConnectClient: HealthConnectClient,
        healthConnectHelper: HealthConnectHelperInterface,
        packageName: String,
        onSuccess: () -> Unit,
        onError: (HealthFitnessError) -> Unit
    ) {
        val now = Instant.now()
        val offset = ZoneId.systemDefault().rules.getOffset(now)
        // Health Connect sets the data origin itself; the package name marks the app's own ids.
        val metadata = Metadata.manualEntry(
            clientRecordId = "$packageName.${UUID.randomUUID()}",
            clientRecordVersion = now.toEpochMilli()
        )
        try {
            val record = when (healthRecord) {
                // Start and end are the same instant, and the value becomes a truncated
                // whole-number bpm sample, so 72.9 is stored as 72.
                HealthRecord.HEART_RATE -> HeartRateRecord(
                    startTime = now,
                    startZoneOffset = offset,
                    endTime = now,
                    endZoneOffset = offset,
                    samples = listOf(HeartRateRecord.Sample(now, value.toLong())),
                    metadata = metadata
                )
                // The value is taken as millimoles per litre.
                HealthRecord.BLOOD_GLUCOSE -> BloodGlucoseRecord(
                    time = now,
                    zoneOffset = offset,
                    level = BloodGlucose.millimolesPerLiter(value),
                    metadata = metadata
                )
                HealthRecord.OXYGEN_SATURATION -> OxygenSaturationRecord(
                    time = now,
                    zoneOffset = offset,
                    percentage = Percentage(value),
                    metadata = metadata
                )
                // The value is taken as degrees Celsius.
                HealthRecord.BODY_TEMPERATURE -> BodyTemperatureRecord(
                    time = now,
                    zoneOffset = offset,
                    temperature = Temperature.celsius(value),
                    metadata = metadata
                )
                else -> {
                    // Returns from inside the try, so neither onSuccess nor WRITE_DATA_ERROR
                    // follows.
                    onError(HealthFitnessError.WRITE_VALUE_NOT_SUPPORTED_ERROR)
                    return
                }
            }
            healthConnectClient.insertRecords(listOf(record))
        } catch (e: Exception) {
            onError(HealthFitnessError.WRITE_DATA_ERROR)
            return
        }
        onSuccess()
    }

    /**
     * Checks run in this order and throw HealthStoreException at the first failure: variable name,
     * operation name and whether the variable allows it, ISO-8601 instant dates (a null date also
     * fails parsing), then end not before start. Equal dates pass.
     */
    override suspend fun advancedQuery(
        parameters: HealthAdvancedQueryParameters,
        client: HealthConnectClient,
        context: Context
    ): HealthAdvancedQueryResponse {
        val variable = HealthRecord.fromName(parameters.variable)?.variable
            ?: throw HealthStoreException(HealthFitnessError.VARIABLE_NOT_AVAILABLE_ERROR)
        val operationType = HealthEnumOperationType.values().firstOrNull { it.name == parameters.operationType }
        if (operationType == null || !variable.operationTypes.containsKey(operationType)) {
            throw HealthStoreException(HealthFitnessError.OPERATION_NOT_ALLOWED_ERROR)
        }
        val (startDate, endDate) = try {
            Instant.parse(parameters.startDate) to Instant.parse(parameters.endDate)
        } catch (e: Exception) {
            throw HealthStoreException(HealthFitnessError.INVALID_DATES_ERROR)
        }
        if (endDate.isBefore(startDate)) {
            throw HealthStoreException(HealthFitnessError.INVALID_DATES_ERROR)
        }
        val timeRangeFilter = TimeRangeFilter.between(startDate, endDate)
        // Only an explicit true asks for data points; null and false do not.
        val includeDataPoints = parameters.advancedQueryReturnType == true

        // RAW needs no time unit: each record becomes its own result, numbered by its position in
        // the read list.
        if (operationType == HealthEnumOperationType.RAW) {
            val returnTypes = read { healthConnectHelper.readRecords(client, variable.type, timeRangeFilter) }
                .mapIndexed { index, record ->
                    variable.healthQueryReturnType(index, record, variable.getValue, includeDataPoints)
                }
            return HealthAdvancedQueryResponse(
                returnTypes.flatMap { it.values },
                if (includeDataPoints) returnTypes.flatMap { it.dataPoints } else null
            )
        }

        // From here on a time unit is required; a missing timeUnitGrouping counts as 1.
        val unit = TIME_UNITS[parameters.timeUnit]
            ?: throw HealthStoreException(HealthFitnessError.INVALID_TIME_UNIT_ERROR)
        val grouping = (parameters.timeUnitGrouping ?: 1).toLong()
        val metrics = variable.operationTypes[operationType]
        // With no metric set, Health Connect is not asked to aggregate; blocks are computed from
        // the raw records and no data points are returned.
        if (metrics == null) {
            val records = read { healthConnectHelper.readRecords(client, variable.type, timeRangeFilter) }
            return HealthAdvancedQueryResponse(
                computeBlocks(operationType, variable, records, startDate, endDate, grouping, unit),
                null
            )
        }

        // Every metric goes into the request, but only the first in the set's iteration order is
        // read from each group.
        val metric = metrics.first()
        // Days and longer units use calendar periods, because Duration.of rejects weeks, months
        // and years as estimated units. Minutes and hours use a fixed duration, so HOUR with
        // grouping 6 gives six-hour buckets.
        val period = when (unit) {
            ChronoUnit.DAYS -> Period.ofDays(grouping.toInt())
            ChronoUnit.WEEKS -> Period.ofWeeks(grouping.toInt())
            ChronoUnit.MONTHS -> Period.ofMonths(grouping.toInt())
            ChronoUnit.YEARS -> Period.ofYears(grouping.toInt())
            else -> null
        }
        val groups = read {
            if (period == null) {
                client.aggregateGroupByDuration(
                    AggregateGroupByDurationRequest(metrics, timeRangeFilter, Duration.of(grouping, unit))
                ).map { Triple(it.startTime, it.endTime, it.result) }
            } else {
                // The period request takes a local date-time range, so the instants are converted
                // to device-local time and each group's local bounds are converted back into
                // instants.
                client.aggregateGroupByPeriod(
                    AggregateGroupByPeriodRequest(
                        metrics,
                        TimeRangeFilter.between(startDate.toLocalDateTime(), endDate.toLocalDateTime()),
                        period
                    )
                ).map { Triple(it.startTime.toInstant(), it.endTime.toInstant(), it.result) }
            }
        }
        // Groups with no value for the metric are dropped, but the index still counts them, so
        // block numbers can skip: groups 0, 1 and 2 with nothing in group 1 give blocks 0 and 2.
        val blocks = groups.mapIndexedNotNull { index, (start, end, result) ->
            result[metric]?.let {
                // Bpm aggregates arrive as numbers; other metrics in the form getValue reads.
                val value = (it as? Number)?.toFloat() ?: variable.getValue(it).first()
                HealthRecordsObject.createHealthAdvancedQueryResponseBlock(index, start, end, listOf(value))
            }
        }
        // Aggregated results never carry data points.
        return HealthAdvancedQueryResponse(blocks, null)
    }

    /**
     * One block per time unit that holds records. Each position of the values that getValue gives
     * (systolic and diastolic, say) is combined on its own.
     */
    private fun computeBlocks(
        operationType: HealthEnumOperationType,
        variable: HealthVariable,
        records: List<Record>,
        startDate: Instant,
        endDate: Instant,
        grouping: Long,
        unit: ChronoUnit
    ): List<HealthAdvancedQueryResponseBlock> {
        // Each record is read once up front; only its startDate places it in a bucket, so records
        // without one are left out.
        val valueRecords = records.map { variable.getValue(it) }
        val blocks = mutableListOf<HealthAdvancedQueryResponseBlock>()
        // Buckets run in device-local time from the start, each grouping × unit long, with the
        // last one cut off at the end. With start 00:00, end 10:00 and HOUR grouping 4, the
        // buckets are 00:00–04:00, 04:00–08:00 and 08:00–10:00. Equal start and end give no
        // buckets.
        val last = endDate.toLocalDateTime()
        var bucketStart = startDate.toLocalDateTime()
        var index = 0
        while (bucketStart.isBefore(last)) {
            val bucketEnd = minOf(bucketStart.plus(grouping, unit), last)
            // A bucket includes its start and excludes its end, so a record exactly at the query
            // end falls in no bucket.
            val values = valueRecords.filter {
                it.startDate != null && !it.startDate.isBefore(bucketStart) && it.startDate.isBefore(bucketEnd)
            }.map { it.value }.filter { it.isNotEmpty() }
            if (values.isNotEmpty()) {
                // Values are combined position by position, and a record shorter than the longest
                // skips the positions it lacks; with MAX, [120, 80] and [130, 75] give [130, 80].
                val combined = (0 until values.maxOf { it.size }).map { position ->
                    combine(operationType, values.mapNotNull { it.getOrNull(position) })
                }
                blocks.add(
                    HealthRecordsObject.createHealthAdvancedQueryResponseBlock(
                        index, bucketStart.toInstant(), bucketEnd.toInstant(), combined
                    )
                )
            }
            // The index grows for empty buckets too, so a block's number is its bucket's position
            // from the start.
            bucketStart = bucketEnd
            index++
        }
        return blocks
    }

    /**
     * Every list passed here holds at least one value, because each position below the longest
     * size exists in some record, so max and min never see an empty list. RAW never reaches this
     * point, and AVERAGE takes the else branch: [70, 80] gives 75.0.
     */
    private fun combine(operationType: HealthEnumOperationType, values: List<Float>): Float = when (operationType) {
        HealthEnumOperationType.SUM -> values.sum()
        HealthEnumOperationType.MAX -> values.max()
        HealthEnumOperationType.MIN -> values.min()
        else -> values.average().toFloat()
    }

    /**
     * Any exception from the block becomes READ_DATA_ERROR, and the original exception is not
     * attached as the cause.
     */
    private suspend fun <T> read(block: suspend () -> T): T = try {
        block()
    } catch (e: Exception) {
        throw HealthStoreException(HealthFitnessError.READ_DATA_ERROR)
    }

    /**
     * Checks run in order and only the first failure is reported: variable, comparison, time unit,
     * notification frequency (both from TIME_UNITS), then a missing value. timeUnitGrouping is not
     * checked.
     */
    override suspend fun setBackgroundJob(
        parameters: BackgroundJobParameters,
        foregroundNotificationTitle: String,
        foregroundNotificationDescription: String,
        healthConnectClient: HealthConnectClient,
        healthConnectHelper: HealthConnectHelperInterface,
        alarmManagerHelper: AlarmManagerHelperInterface,
        activityTransitionHelper: ActivityTransitionHelperInterface,
        context: Context,
        onSuccess: () -> Unit,
        onError: (HealthFitnessError) -> Unit
    ) {
        val error = when {
            HealthRecord.fromName(parameters.variable) == null -> HealthFitnessError.VARIABLE_NOT_AVAILABLE_ERROR
            parameters.comparison !in COMPARISONS.keys -> HealthFitnessError.INVALID_COMPARISON_ERROR
            parameters.timeUnit !in TIME_UNITS.keys -> HealthFitnessError.INVALID_TIME_UNIT_ERROR
            parameters.notificationFrequency !in TIME_UNITS.keys -> HealthFitnessError.INVALID_NOTIFICATION_FREQUENCY_ERROR
            parameters.value == null -> HealthFitnessError.INVALID_ARGUMENTS_ERROR
            else -> null
        }
        if (error != null) {
            onError(error)
            return
        }
        try {
            val job = BackgroundJob().apply {
                id = UUID.randomUUID().toString()
                variable = parameters.variable
                comparison = parameters.comparison
                value = parameters.value!!
                timeUnit = parameters.timeUnit
                timeUnitGrouping = parameters.timeUnitGrouping
                // The notification texts are stored before the job so that the id
                // insertNotification returns can be saved on it; later calls look the texts up by
                // that id.
                notificationId = database.insertNotification(parameters.notificationHeader, parameters.notificationBody)
                notificationFrequency = parameters.notificationFrequency
                notificationFrequencyGrouping = parameters.notificationFrequencyGrouping ?: 1
                // Zero lets the first check after the condition holds notify at once.
                nextNotificationTimestamp = 0
                isActive = true
            }
            database.backgroundJobDao().insert(job)
            // Called for every new job; because the PendingIntent is shared, this replaces the
            // running alarm and restarts its 15-minute count.
            alarmManagerHelper.setAlarm(context, foregroundNotificationTitle, foregroundNotificationDescription)
        } catch (e: Exception) {
            // A failure in either insert or in scheduling the alarm is reported as
            // BACKGROUND_JOB_GENERIC_ERROR.
            onError(HealthFitnessError.BACKGROUND_JOB_GENERIC_ERROR)
            return
        }
        onSuccess()
    }

    /**
     * Not a suspend function, so the DAO and database calls run on the caller's thread. A job's
     * variable, time unit and time grouping are not changed here.
     */
    override fun updateBackgroundJob(
        parameters: UpdateBackgroundJobParameters,
        onSuccess: () -> Unit,
        onError: (HealthFitnessError) -> Unit
    ) {
        val dao = database.backgroundJobDao()
        // A null id is handled like an unknown one.
        val job = parameters.id?.let { dao.findById(it) }
        val error = when {
            job == null -> HealthFitnessError.BACKGROUND_JOB_NOT_FOUND_ERROR
            parameters.comparison != null && parameters.comparison !in COMPARISONS.keys ->
                HealthFitnessError.INVALID_COMPARISON_ERROR
            parameters.notificationFrequency != null && parameters.notificationFrequency !in TIME_UNITS.keys ->
                HealthFitnessError.INVALID_NOTIFICATION_FREQUENCY_ERROR
            else -> null
        }
        // job is tested again so the compiler treats it as non-null below; error alone already
        // covers that case.
        if (job == null || error != null) {
            onError(error ?: HealthFitnessError.BACKGROUND_JOB_NOT_FOUND_ERROR)
            return
        }
        // Fields left null in the request keep their stored values.
        parameters.comparison?.let { job.comparison = it }
        parameters.value?.let { job.value = it }
        parameters.notificationFrequency?.let { job.notificationFrequency = it }
        parameters.notificationFrequencyGrouping?.let { job.notificationFrequencyGrouping = it }
        parameters.isActive?.let { job.isActive = it }
        // The header and body go to updateNotification whenever the job has a notification id,
        // whether or not the caller set them.
        job.notificationId?.let {
            database.updateNotification(it, parameters.notificationHeader, parameters.notificationBody)
        }
        dao.update(job)
        onSuccess()
    }

    /**
     * The job row is deleted first, then its notification texts and any posted notification with
     * the same id. The alarm is cancelled only when no job is left, active or not.
     */
    override fun deleteBackgroundJob(
        jobId: String,
        context: Context,
        alarmManagerHelper: AlarmManagerHelperInterface,
        activityTransitionHelper: ActivityTransitionHelperInterface,
        onSuccess: () -> Unit,
        onError: (HealthFitnessError) -> Unit
    ) {
        val dao = database.backgroundJobDao()
        val job = dao.findById(jobId)
        if (job == null) {
            onError(HealthFitnessError.BACKGROUND_JOB_NOT_FOUND_ERROR)
            return
        }
        dao.delete(job)
        job.notificationId?.let {
            database.deleteNotification(it)
            (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(it.toInt())
        }
        if (dao.getAll().isEmpty()) {
            alarmManagerHelper.cancelAlarm(context)
        }
        onSuccess()
    }

    /**
     * A job without a notification id or without stored texts gets null for both title and body.
     */
    override fun listBackgroundJobs(
        onSuccess: (BackgroundJobsResponse) -> Unit,
        onError: (HealthFitnessError) -> Unit
    ) {
        val jobs = database.backgroundJobDao().getAll().map { job ->
            val notification = job.notificationId?.let { database.findNotification(it) }
            BackgroundJobsResponseItem(
                job.id, job.variable, job.comparison, job.value, job.timeUnit, job.timeUnitGrouping,
                job.notificationFrequency, job.notificationFrequencyGrouping, job.isActive,
                notification?.first, notification?.second
            )
        }
        onSuccess(BackgroundJobsResponse(jobs))
    }

    /**
     * Run by the background service when the alarm fires. For each active job, the average of the
     * first value of each record in the job's window is compared with the job's value; when it
     * holds and the job's next notification time has come, the job's notification is posted.
     */
    suspend fun checkBackgroundJobs(context: Context, client: HealthConnectClient) {
        val dao = database.backgroundJobDao()
        // Zoned so that windows and frequencies follow calendar units; MONTH with grouping 2
        // reaches back two calendar months.
        val now = Instant.now().atZone(ZoneId.systemDefault())
        for (job in dao.getAll().filter { it.isActive }) {
            // A job with an unknown or null variable, comparison, time unit or frequency is
            // skipped without any error.
            val variable = HealthRecord.fromName(job.variable)?.variable ?: continue
            val comparison = COMPARISONS[job.comparison ?: continue] ?: continue
            val windowUnit = TIME_UNITS[job.timeUnit ?: continue] ?: continue
            val frequencyUnit = TIME_UNITS[job.notificationFrequency ?: continue] ?: continue
            val start = now.minus((job.timeUnitGrouping ?: 1).toLong(), windowUnit).toInstant()
            // Exceptions from the read are not caught here, so one failed read ends the check for
            // every job after it.
            val values = healthConnectHelper.readRecords(
                client, variable.type, TimeRangeFilter.between(start, now.toInstant())
            ).mapNotNull { variable.getValue(it).value.firstOrNull() }
            // Only the first value of each record counts: readings of 70 and 90 average 80.0,
            // which passes GREATER against 75, but the notification still waits until
            // nextNotificationTimestamp is reached.
            if (values.isEmpty() || !comparison(values.average(), job.value.toDouble()) ||
                now.toInstant().toEpochMilli() < job.nextNotificationTimestamp
            ) {
                continue
            }
            // A job whose notification id or stored texts are missing is skipped, and its
            // timestamp stays unchanged.
            val notificationId = job.notificationId ?: continue
            val (title, body) = database.findNotification(notificationId) ?: continue
            (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                .notify(notificationId.toInt(), BackgroundJobService.createNotification(context, title, body))
            // The next allowed time is now plus grouping × frequency unit, so HOUR with grouping 2
            // holds back further notifications for two hours.
            job.nextNotificationTimestamp =
                now.plus(job.notificationFrequencyGrouping.toLong(), frequencyUnit).toInstant().toEpochMilli()
            dao.update(job)
        }
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is needed because context may not be an activity. Only
     * ActivityNotFoundException becomes OPEN_HEALTH_CONNECT_ERROR; other exceptions propagate.
     */
    override fun openHealthConnect(
        context: Context,
        onSuccess: () -> Unit,
        onError: (HealthFitnessError) -> Unit
    ) {
        try {
            context.startActivity(
                Intent(HealthConnectClient.ACTION_HEALTH_CONNECT_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } catch (e: ActivityNotFoundException) {
            onError(HealthFitnessError.OPEN_HEALTH_CONNECT_ERROR)
            return
        }
        onSuccess()
    }

    companion object {
        /**
         * Access-type strings compared with the accessType of custom and group permissions.
         */
        const val READ = "READ"
        const val WRITE = "WRITE"
        const val READ_WRITE = "READWRITE"

        /**
         * getLastRecord looks back only this far, so a newest record older than 30 days counts as
         * none.
         */
        private val LAST_RECORD_WINDOW = Duration.ofDays(30)

        /**
         * The first argument is the measured average and the second is the job's value; EQUALS
         * compares the doubles exactly.
         */
        val COMPARISONS: Map<String, (Double, Double) -> Boolean> = mapOf(
            "EQUALS" to { actual, expected -> actual == expected },
            "GREATER" to { actual, expected -> actual > expected },
            "GREATER_OR_EQUALS" to { actual, expected -> actual >= expected },
            "LESSER" to { actual, expected -> actual < expected },
            "LESSER_OR_EQUALS" to { actual, expected -> actual <= expected }
        )

        /**
         * Names accepted for query time units, job windows and notification frequencies.
         */
        val TIME_UNITS: Map<String, ChronoUnit> = mapOf(
            "MINUTE" to ChronoUnit.MINUTES,
            "HOUR" to ChronoUnit.HOURS,
            "DAY" to ChronoUnit.DAYS,
            "WEEK" to ChronoUnit.WEEKS,
            "MONTH" to ChronoUnit.MONTHS,
            "YEAR" to ChronoUnit.YEARS
        )
    }
}
