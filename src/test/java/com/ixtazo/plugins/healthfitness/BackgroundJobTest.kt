/*
 * Robolectric tests that drive the HealthFitness plugin through a CordovaHost, with Health Connect
 * replaced by an in-memory stub. They cover storing, updating, deleting and listing background
 * jobs, and the error code for each kind of bad input. They also check the alarm scheduled through
 * the shadowed AlarmManager, the notifications posted when the host fires it, the comparison table
 * at its edges and a round trip through the job DAO. setUp swaps in the stub before the host
 * starts, and tearDown closes the host after each test.
 */
package com.ixtazo.plugins.healthfitness

import android.app.AlarmManager
import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.metadata.Metadata
import com.ixtazo.plugins.healthfitness.background.database.BackgroundJob
import com.ixtazo.plugins.healthfitness.background.database.BackgroundJobDatabase
import com.ixtazo.plugins.healthfitness.viewmodel.HealthConnectDataManager
import example.CordovaHost
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.apache.cordova.PluginResult
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.healthconnect.LocalHealthConnectClient
import java.time.Instant

@RunWith(RobolectricTestRunner::class)
class BackgroundJobTest {

    private val healthConnect = LocalHealthConnectClient()
    private lateinit var host: CordovaHost

    @Before
    fun setUp() {
        // Set before the host starts, so any client the plugin asks for is this stub, which
        // heartRate fills.
        HealthFitnessPlugin.healthConnectClient = { healthConnect }
        host = CordovaHost(RuntimeEnvironment.getApplication())
    }

    @After
    fun tearDown() = host.close()

    private fun exec(action: String, args: String): PluginResult = host.exec("HealthFitness", action, args)

    /**
     * Builds a HEART_RATE job with a one-hour time unit that notifies at most hourly. The body
     * reads "<comparison> <value>", for example "GREATER 100", which later tests match against
     * stored and posted text.
     */
    private fun setJob(comparison: String, value: Int, header: String = "Heart rate"): PluginResult =
        exec("setBackgroundJob", """[{"variable":"HEART_RATE","comparison":"$comparison","value":$value,
            "timeUnit":"HOUR","timeUnitGrouping":1,"notificationHeader":"$header","notificationBody":"$comparison $value",
            "notificationFrequency":"HOUR","notificationFrequencyGrouping":1}]""")

    private fun jobs() = JSONObject(exec("listBackgroundJobs", "[]").message).getJSONArray("results")

    /**
     * Failures carry a JSON message whose numeric "code" tells the kind of error.
     */
    private fun assertError(code: Int, result: PluginResult) {
        assertEquals(PluginResult.Status.ERROR.ordinal, result.status)
        assertEquals(code, JSONObject(result.message).getInt("code"))
    }

    /**
     * The next alarm pending in the shadowed AlarmManager, or null when none is left.
     */
    private fun alarm() = shadowOf(
        RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE) as AlarmManager
    ).peekNextScheduledAlarm()

    /**
     * Inserts one one-second record per value, starting a minute ago; heartRate(90, 130) adds two
     * records at the same time.
     */
    private fun heartRate(vararg bpm: Long) = runBlocking {
        val time = Instant.now().minusSeconds(60)
        healthConnect.insertRecords(bpm.map {
            HeartRateRecord(time, null, time.plusSeconds(1), null, listOf(HeartRateRecord.Sample(time, it)), Metadata.manualEntry())
        })
    }

    @Test
    fun setBackgroundJobStoresTheJobAndSetsTheAlarm() {
        assertEquals(PluginResult.Status.OK.ordinal, setJob("GREATER", 100).status)
        val job = jobs().getJSONObject(0)
        assertEquals("GREATER", job.getString("comparison"))
        assertEquals("GREATER 100", job.getString("notificationBody"))
        assertTrue(job.getBoolean("isActive"))
        assertNotNull(alarm())

        // Each bad field has its own code: 110 for comparison ABOUT, 102 for variable STEPS, 105
        // for time unit DECADE and 111 for notification frequency NEVER.
        assertError(110, setJob("ABOUT", 100))
        assertError(102, exec("setBackgroundJob", """[{"variable":"STEPS","comparison":"GREATER","value":1,"timeUnit":"HOUR","notificationFrequency":"HOUR"}]"""))
        assertError(105, exec("setBackgroundJob", """[{"variable":"HEART_RATE","comparison":"GREATER","value":1,"timeUnit":"DECADE","notificationFrequency":"HOUR"}]"""))
        assertError(111, exec("setBackgroundJob", """[{"variable":"HEART_RATE","comparison":"GREATER","value":1,"timeUnit":"HOUR","notificationFrequency":"NEVER"}]"""))
        // None of the four rejected calls stored anything, so only the first job is listed.
        assertEquals(1, jobs().length())
    }

    @Test
    fun updateBackgroundJobChangesTheGivenFields() {
        setJob("GREATER", 100)
        val id = jobs().getJSONObject(0).getString("id")
        // Only the given fields change; notificationBody is absent here and keeps "GREATER 100".
        assertEquals(PluginResult.Status.OK.ordinal,
            exec("updateBackgroundJob", """[{"id":"$id","value":120,"isActive":false,"notificationHeader":"New"}]""").status)
        val job = jobs().getJSONObject(0)
        assertEquals(120, job.getInt("value"))
        assertFalse(job.getBoolean("isActive"))
        assertEquals("New", job.getString("notificationHeader"))
        assertEquals("GREATER 100", job.getString("notificationBody"))
        // An unknown id answers code 112.
        assertError(112, exec("updateBackgroundJob", """[{"id":"missing","value":1}]"""))
    }

    @Test
    fun deleteBackgroundJobCancelsTheAlarmOnlyWithTheLastJob() {
        setJob("GREATER", 100)
        setJob("LESSER", 40)
        // The ids are taken in the order that listBackgroundJobs returns them.
        val ids = jobs().let { listOf(it.getJSONObject(0).getString("id"), it.getJSONObject(1).getString("id")) }
        assertEquals(PluginResult.Status.OK.ordinal, exec("deleteBackgroundJob", """["${ids[0]}"]""").status)
        // One job remains, so its alarm must still be pending. The alarm goes only with the last
        // job, and deleting that id again gives 112.
        assertNotNull(alarm())
        assertEquals(ids[1], jobs().getJSONObject(0).getString("id"))
        exec("deleteBackgroundJob", """["${ids[1]}"]""")
        assertNull(alarm())
        assertEquals(0, jobs().length())
        assertError(112, exec("deleteBackgroundJob", """["${ids[1]}"]"""))
    }

    @Test
    fun listBackgroundJobsAnswersEveryJobWithItsText() {
        setJob("GREATER", 100, "High")
        setJob("LESSER", 40, "Low")
        val jobs = jobs()
        assertEquals(2, jobs.length())
        assertEquals(setOf("High", "Low"), (0 until 2).map { jobs.getJSONObject(it).getString("notificationHeader") }.toSet())
    }

    @Test
    fun alarmPostsOnlyTheJobWhoseComparisonHoldsAndOnlyOncePerFrequency() {
        setJob("GREATER", 100, "High")
        setJob("LESSER", 40, "Low")
        // No heart rate is stored yet, so neither job posts.
        assertEquals(0, host.fireAlarm().size)
        heartRate(90, 130)
        // With samples 90 and 130, only the GREATER 100 job posts; LESSER 40 doesn't, as no sample
        // is below 40.
        val posted = host.fireAlarm()
        assertEquals(listOf("High"), posted.map { it.extras.getString(NotificationCompat.EXTRA_TITLE) })
        assertEquals("GREATER 100", posted[0].extras.getString(NotificationCompat.EXTRA_TEXT))
        // The data still matches, but a third fire within the same hourly frequency posts nothing.
        assertEquals(0, host.fireAlarm().size)
    }

    @Test
    fun comparisonsAtTheirEdges() {
        // Each entry tests left against right. At 50.0 and 50.0, EQUALS and the OR_EQUALS forms
        // hold while GREATER and LESSER don't, and 50.1 fails both EQUALS and LESSER_OR_EQUALS.
        val holds = HealthConnectDataManager.COMPARISONS
        assertTrue(holds.getValue("EQUALS")(50.0, 50.0))
        assertFalse(holds.getValue("EQUALS")(50.1, 50.0))
        assertFalse(holds.getValue("GREATER")(50.0, 50.0))
        assertTrue(holds.getValue("GREATER_OR_EQUALS")(50.0, 50.0))
        assertFalse(holds.getValue("LESSER")(50.0, 50.0))
        assertTrue(holds.getValue("LESSER_OR_EQUALS")(50.0, 50.0))
        assertFalse(holds.getValue("LESSER_OR_EQUALS")(50.1, 50.0))
    }

    @Test
    fun daoRowsRoundTrip() = runBlocking(Dispatchers.IO) {
        val database = BackgroundJobDatabase.create(RuntimeEnvironment.getApplication())
        val dao = database.backgroundJobDao()
        // The row mixes a null grouping, a fractional float, a Long id and timestamp and a false
        // flag, so each kind of column is checked after reading back.
        dao.insert(BackgroundJob().apply {
            id = "a"; variable = "SLEEP"; comparison = "LESSER"; value = 6.5f; timeUnit = "DAY"
            timeUnitGrouping = null; notificationId = 7; notificationFrequencyGrouping = 2
            nextNotificationTimestamp = 1234; isActive = false
        })
        val job = dao.findById("a")!!
        assertNull(job.timeUnitGrouping)
        assertFalse(job.isActive)
        assertEquals(6.5f, job.value)
        assertEquals(7L, job.notificationId)
        assertEquals(1234L, job.nextNotificationTimestamp)
        assertEquals(1, dao.getBackgroundJobCountForVariable("SLEEP"))
        // The flag is flipped, written with update and read back through the per-variable query.
        job.isActive = true
        dao.update(job)
        assertTrue(dao.findByVariableName("SLEEP").single().isActive)
        database.close()
    }
}
