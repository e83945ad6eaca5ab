/*
 * Drives the HealthFitness Cordova plugin end to end through CordovaHost, with the plugin's Health
 * Connect client replaced by a LocalHealthConnectClient whose store the tests fill and read
 * directly. Each action goes in as a JSON argument string. It goes through exec, or through start
 * and await when a permission screen must be answered in between, and comes back as a PluginResult
 * whose error message carries a numeric code. Record times are laid out from hourStart, so each
 * record falls into a known hour block of the query window.
 */
package com.ixtazo.plugins.healthfitness

import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.BloodPressureRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import androidx.health.connect.client.units.Pressure
import com.ixtazo.plugins.healthfitness.utils.toLocalDateTime
import example.CordovaHost
import kotlinx.coroutines.runBlocking
import org.apache.cordova.PluginResult
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.healthconnect.LocalHealthConnectClient
import java.time.Instant
import java.time.temporal.ChronoUnit

@RunWith(RobolectricTestRunner::class)
class HealthFitnessPluginTest {

    /**
     * JUnit makes a new instance for each test, so every test gets an empty client with no stored
     * records and no grants.
     */
    private val healthConnect = LocalHealthConnectClient()
    private lateinit var host: CordovaHost
    /**
     * Three hours before the start of the current hour, so the default three-hour query window
     * ends where the current hour starts and every record lies in the past; minute offsets 0–59
     * land in block 0, 60–119 in block 1 and 120–179 in block 2.
     */
    private val hourStart = Instant.now().truncatedTo(ChronoUnit.HOURS).minus(3, ChronoUnit.HOURS)

    @Before
    fun setUp() {
        // Points the plugin's client factory at this test's client, so plugin actions and the
        // direct inserts and reads below share one store.
        HealthFitnessPlugin.healthConnectClient = { healthConnect }
        host = CordovaHost(RuntimeEnvironment.getApplication())
    }

    @After
    fun tearDown() = host.close()

    /**
     * Runs an action to its result in one call; used wherever no permission screen has to be
     * answered first.
     */
    private fun exec(action: String, args: String): PluginResult = host.exec("HealthFitness", action, args)

    /**
     * An error is expected as status ERROR with a JSON message whose code field holds the plugin's
     * error number.
     */
    private fun assertError(code: Int, result: PluginResult) {
        assertEquals(PluginResult.Status.ERROR.ordinal, result.status)
        assertEquals(code, JSONObject(result.message).getInt("code"))
    }

    /**
     * A one-minute record starting the given minutes after hourStart, with one sample per bpm
     * value spaced one second apart; heartRate(10, 60, 80) puts 60 at minute 10 and 80 one second
     * later.
     */
    private fun heartRate(minutes: Long, vararg bpm: Long) = HeartRateRecord(
        startTime = hourStart.plus(minutes, ChronoUnit.MINUTES), startZoneOffset = null,
        endTime = hourStart.plus(minutes + 1, ChronoUnit.MINUTES), endZoneOffset = null,
        samples = bpm.mapIndexed { i, it -> HeartRateRecord.Sample(hourStart.plus(minutes, ChronoUnit.MINUTES).plusSeconds(i.toLong()), it) },
        metadata = Metadata.manualEntry()
    )

    /**
     * One advancedQuery over hourStart to end, grouped by a single timeUnit each, with
     * advancedQueryReturnType set so the answer holds both results with blocks and dataPoints.
     */
    private fun query(variable: String, operation: String, unit: String = "HOUR", end: Instant = hourStart.plus(3, ChronoUnit.HOURS)) =
        exec("advancedQuery", """[{"variable":"$variable","startDate":"$hourStart","endDate":"$end",
            "operationType":"$operation","timeUnit":"$unit","timeUnitGrouping":1,"advancedQueryReturnType":true}]""")

    @Test
    fun requestPermissionsAnswersFromThePermissionScreen() {
        // The custom permission list comes first, followed by four group settings that are all
        // inactive, so heart-rate read is the only permission asked for.
        val args = """[[{"variable":"HEART_RATE","accessType":"READ"}], {"isActive":false}, {"isActive":false},
            {"isActive":false}, {"isActive":false}]"""
        val denied = host.start("HealthFitness", "requestPermissions", args)
        // The action stays pending until the permission screen is answered; denying it ends in
        // error 101.
        host.answerPermissions(healthConnect, false)
        assertError(101, host.await(denied))

        val granted = host.start("HealthFitness", "requestPermissions", args)
        host.answerPermissions(healthConnect, true)
        assertEquals(PluginResult.Status.OK.ordinal, host.await(granted).status)
        // After granting, the client holds exactly the one requested permission and nothing more.
        assertEquals(
            setOf(HealthPermission.getReadPermission(HeartRateRecord::class)),
            runBlocking { healthConnect.permissionController.getGrantedPermissions() }
        )
    }

    @Test
    fun writeDataThenGetLastRecordGivesTheNewestValue() {
        // With nothing stored yet, getLastRecord answers error 107.
        assertError(107, exec("getLastRecord", """["HEART_RATE"]"""))
        assertEquals(PluginResult.Status.OK.ordinal, exec("writeData", """["HEART_RATE", 70]""").status)
        // Keeps the second write's timestamp later than the first, so which record is newest is
        // well defined.
        Thread.sleep(2)
        exec("writeData", """["HEART_RATE", 88]""")
        assertEquals("[88]", exec("getLastRecord", """["HEART_RATE"]""").message)
        // Writing a single number for BLOOD_PRESSURE gives error 109.
        assertError(109, exec("writeData", """["BLOOD_PRESSURE", 120]"""))
        val stored = runBlocking {
            healthConnect.readRecords(ReadRecordsRequest(HeartRateRecord::class, TimeRangeFilter())).records
        }
        // Each writeData stored one heart-rate record holding a single sample, and the read
        // returns them in write order.
        assertEquals(listOf(70L, 88L), stored.map { it.samples.single().beatsPerMinute })
    }

    @Test
    fun advancedQueryRawAndAggregatedByHour() {
        // Minutes 10 and 20 fall in hour block 0 and minute 70 in block 1; block 2 holds nothing.
        runBlocking { healthConnect.insertRecords(listOf(heartRate(10, 60, 80), heartRate(20, 100), heartRate(70, 50))) }

        val raw = JSONObject(query("HEART_RATE", "RAW").message)
        // RAW gives one result per record, so the first result holds both samples of the minute-10
        // record.
        assertEquals("[60,80]", raw.getJSONArray("results").getJSONObject(0).getJSONArray("values").toString())
        // dataPoints has one entry per sample: 60, 80, 100 and 50.
        assertEquals(4, raw.getJSONArray("dataPoints").length())
        // The second sample sits 10 minutes and 1 second (601 s) after hourStart, and its date
        // comes back as local date-time text.
        assertEquals(hourStart.plusSeconds(601).toLocalDateTime().toString(),
            raw.getJSONArray("dataPoints").getJSONObject(1).getString("startDate"))

        val average = JSONObject(query("HEART_RATE", "AVERAGE").message).getJSONArray("results")
        // Only hours with data come back: block 0 averages (60 + 80 + 100) / 3 = 80, block 1 holds
        // the single 50, and the empty block 2 is absent.
        assertEquals(2, average.length())
        assertEquals(80, average.getJSONObject(0).getJSONArray("values").getInt(0))
        assertEquals(1, average.getJSONObject(1).getInt("block"))
        assertEquals(50, average.getJSONObject(1).getJSONArray("values").getInt(0))
    }

    @Test
    fun advancedQueryRejectsWhatACallerCanGetWrong() {
        // Each call breaks one rule, with its own error: STEPS gives 102, SUM for heart rate 103,
        // an end before the start 104, and an unknown time unit 105.
        assertError(102, query("STEPS", "RAW"))
        assertError(103, query("HEART_RATE", "SUM"))
        assertError(104, query("HEART_RATE", "RAW", end = hourStart.minusSeconds(1)))
        assertError(105, query("HEART_RATE", "MAX", unit = "FORTNIGHT"))
    }

    @Test
    fun advancedQueryWithoutAggregateMetricCombinesEachPosition() {
        // A blood pressure record is a single instant holding two values, systolic then diastolic.
        fun pressure(minutes: Long, systolic: Double, diastolic: Double) = BloodPressureRecord(
            time = hourStart.plus(minutes, ChronoUnit.MINUTES), zoneOffset = null,
            systolic = Pressure.millimetersOfMercury(systolic), diastolic = Pressure.millimetersOfMercury(diastolic),
            metadata = Metadata.manualEntry()
        )
        // Minutes 5 and 30 share hour block 0, minute 130 falls in block 2, and block 1 stays
        // empty.
        runBlocking { healthConnect.insertRecords(listOf(pressure(5, 120.0, 80.0), pressure(30, 140.0, 90.0), pressure(130, 110.0, 70.0))) }

        val average = JSONObject(query("BLOOD_PRESSURE", "AVERAGE").message).getJSONArray("results")
        // Each value position is averaged on its own: (120 + 140) / 2 = 130 and (80 + 90) / 2 =
        // 85.
        assertEquals("[130,85]", average.getJSONObject(0).getJSONArray("values").toString())
        // The empty hour is skipped, so the second result is block 2 rather than 1.
        assertEquals(2, average.getJSONObject(1).getInt("block"))
        val min = JSONObject(query("BLOOD_PRESSURE", "MIN", unit = "DAY").message).getJSONArray("results")
        // Grouped by day, the test expects the per-position minimum over all three records, 110
        // and 70.
        assertEquals("[110,70]", min.getJSONObject(0).getJSONArray("values").toString())
    }

    @Test
    fun disconnectRevokesEveryPermission() {
        // Grants directly on the fake controller, without going through the permission screen.
        healthConnect.permissions.grantPermission(HealthPermission.getReadPermission(HeartRateRecord::class))
        assertEquals(PluginResult.Status.OK.ordinal, exec("disconnectFromHealthConnect", "[]").status)
        assertTrue(runBlocking { healthConnect.permissionController.getGrantedPermissions() }.isEmpty())
    }

    @Test
    fun openHealthConnectStartsItsScreenOrAnswersAnError() {
        assertEquals(PluginResult.Status.OK.ordinal, exec("openHealthConnect", "[]").status)
        // Robolectric records the started intent instead of opening a screen, and the intent
        // should carry the Health Connect settings action.
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertNotNull(started)
        assertEquals(HealthConnectClientAction, started.action)

        // From here on Robolectric refuses to start an activity that nothing resolves, so the
        // second open answers error 115.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        assertError(115, exec("openHealthConnect", "[]"))
    }

    private companion object {
        val HealthConnectClientAction = androidx.health.connect.client.HealthConnectClient.ACTION_HEALTH_CONNECT_SETTINGS
    }
}
