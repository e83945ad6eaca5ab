/*
 * Checks how the variables in SubsetHealthForHealth turn Health Connect records into values and
 * query entries, and which permission strings HealthConnectDataManager builds from custom and
 * group settings, without going through the plugin's actions. getValue gives a record's values,
 * and healthQueryReturnType wraps them into values entries carrying block numbers and epoch-second
 * dates, plus dataPoints carrying local date-time text.
 */
package com.ixtazo.plugins.healthfitness

import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.BloodPressureRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.units.Pressure
import com.ixtazo.plugins.healthfitness.background.database.BackgroundJobDatabase
import com.ixtazo.plugins.healthfitness.data.types.HealthFitnessGroupPermission
import com.ixtazo.plugins.healthfitness.data.types.HealthFitnessPermission
import com.ixtazo.plugins.healthfitness.data.variables.SubsetHealthForHealth
import com.ixtazo.plugins.healthfitness.viewmodel.HealthConnectDataManager
import com.ixtazo.plugins.healthfitness.utils.toLocalDateTime
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.time.Duration
import java.time.Instant

@RunWith(RobolectricTestRunner::class)
class HealthRulesTest {

    /**
     * A fixed instant keeps the expected epoch seconds and local date-time text the same on every
     * run.
     */
    private val start = Instant.parse("2026-03-01T22:00:00Z")

    @Test
    fun sleepConversions() {
        val sleep = SubsetHealthForHealth.sleepVariable
        // A duration becomes whole minutes with the seconds dropped: 7 h 30 min 45 s gives 7 × 60
        // + 30 = 450.
        assertEquals(listOf(450f), sleep.getValue(Duration.ofSeconds(7 * 3600 + 30 * 60 + 45)).value)
        val session = SleepSessionRecord(
            startTime = start, startZoneOffset = null, endTime = start.plusSeconds(7200), endZoneOffset = null,
            metadata = Metadata.manualEntry(),
            stages = listOf(
                SleepSessionRecord.Stage(start, start.plusSeconds(3600), SleepSessionRecord.STAGE_TYPE_DEEP),
                SleepSessionRecord.Stage(start.plusSeconds(3600), start.plusSeconds(7200), SleepSessionRecord.STAGE_TYPE_REM)
            )
        )
        // A session with stages gives one value per stage, in stage order.
        assertEquals(listOf(5f, 6f), sleep.getValue(session).value)
        // Each stage becomes its own entry, here with blocks 0 and 1.
        val blocks = sleep.healthQueryReturnType(0, session, sleep.getValue, true)
        assertEquals(listOf(0, 1), blocks.values.map { it.block })
        // The stage's metadata is JSON text naming the stage type and giving its id as a string.
        assertEquals("""{"type":"REM","id":"6"}""", blocks.values[1].metadata)
        // Entry dates are the epoch seconds of the stage start, while dataPoints carry the same
        // start as local date-time text.
        assertEquals(start.plusSeconds(3600).epochSecond, blocks.values[1].startDate)
        assertEquals(start.plusSeconds(3600).toLocalDateTime().toString(), blocks.dataPoints[1].startDate)
        // Without stages the session still gives one value, 0, rather than an empty list.
        assertEquals(listOf(0f), sleep.getValue(session.copyWithoutStages()).value)
    }

    /**
     * Rebuilds the session with the same times and metadata but with no stages.
     */
    private fun SleepSessionRecord.copyWithoutStages() = SleepSessionRecord(
        startTime = startTime, startZoneOffset = null, endTime = endTime, endZoneOffset = null, metadata = metadata
    )

    @Test
    fun heartRateWithoutSamplesAndBloodPressure() {
        val heartRate = SubsetHealthForHealth.heartRateVariable
        // A heart-rate record with no samples gives an empty value list; wrapped, it becomes one
        // entry with no values and no dataPoints.
        val empty = HeartRateRecord(start, null, start.plusSeconds(60), null, emptyList(), Metadata.manualEntry())
        assertEquals(emptyList<Float>(), heartRate.getValue(empty).value)
        val returned = heartRate.healthQueryReturnType(3, empty, heartRate.getValue, true)
        assertEquals(emptyList<Float>(), returned.values.single().values)
        assertEquals(0, returned.dataPoints.size)

        val pressure = BloodPressureRecord(
            time = start, zoneOffset = null, systolic = Pressure.millimetersOfMercury(118.0),
            diastolic = Pressure.millimetersOfMercury(76.0), metadata = Metadata.manualEntry()
        )
        val variable = SubsetHealthForHealth.bloodPressureVariable
        // Blood pressure gives systolic then diastolic in one list.
        assertEquals(listOf(118f, 76f), variable.getValue(pressure).value)
        val block = variable.healthQueryReturnType(2, pressure, variable.getValue, true)
        // Both values stay in a single entry, while the one data point carries only the systolic
        // value.
        assertEquals(listOf(118f, 76f), block.values.single().values)
        assertEquals(118f, block.dataPoints.single().value)
    }

    @Test
    fun permissionStringsPerAccessTypeAndGroup() {
        // The manager is built over a database created on the Robolectric application, though only
        // setPermissionVariables is used here.
        val manager = HealthConnectDataManager(BackgroundJobDatabase.create(RuntimeEnvironment.getApplication()))
        // An inactive group setting; passed in all four group positions, it leaves the custom list
        // alone to decide the result.
        val off = HealthFitnessGroupPermission(false, "READWRITE")
        val heartRead = HealthPermission.getReadPermission(HeartRateRecord::class)
        val heartWrite = HealthPermission.getWritePermission(HeartRateRecord::class)
        fun custom(accessType: String) = manager.setPermissionVariables(
            arrayOf(HealthFitnessPermission("HEART_RATE", accessType)), off, off, off, off
        )
        // The access type of a custom entry picks the read permission, the write permission or
        // both for that record type.
        assertEquals(setOf(heartRead), custom("READ"))
        assertEquals(setOf(heartWrite), custom("WRITE"))
        assertEquals(setOf(heartRead, heartWrite), custom("READWRITE"))

        val write = HealthFitnessGroupPermission(true, "WRITE")
        // Active WRITE groups in the second and fourth positions add no permissions.
        assertEquals(emptySet<String>(), manager.setPermissionVariables(emptyArray(), off, write, off, write))
        val health = manager.setPermissionVariables(emptyArray(), off, off, write, off)
        // An active WRITE group in the third position yields six permissions, and one in the first
        // position yields the same six.
        assertEquals(6, health.size)
        assertEquals(health, manager.setPermissionVariables(emptyArray(), write, off, off, off))
    }
}
