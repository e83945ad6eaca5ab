/*
 * Declares what a Health Connect data manager offers: permission set-up, reading the latest values
 * of a record, writing one value, managing background jobs, an advanced query and opening Health
 * Connect. Of its nine members, setPermissionVariables and advancedQuery return their answer, and
 * the other seven report through an onSuccess callback or through an onError callback carrying a
 * HealthFitnessError. getLastRecord, writeData, setBackgroundJob and advancedQuery suspend, so
 * callers need a coroutine. The client, helpers and Context are passed in on each call that needs
 * them.
 */
package com.ixtazo.plugins.healthfitness.viewmodel

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import com.ixtazo.plugins.healthfitness.background.BackgroundJobParameters
import com.ixtazo.plugins.healthfitness.background.BackgroundJobsResponse
import com.ixtazo.plugins.healthfitness.background.UpdateBackgroundJobParameters
import com.ixtazo.plugins.healthfitness.data.HealthFitnessError
import com.ixtazo.plugins.healthfitness.data.HealthRecord
import com.ixtazo.plugins.healthfitness.data.types.HealthAdvancedQueryParameters
import com.ixtazo.plugins.healthfitness.data.types.HealthAdvancedQueryResponse
import com.ixtazo.plugins.healthfitness.data.types.HealthFitnessGroupPermission
import com.ixtazo.plugins.healthfitness.data.types.HealthFitnessPermission
import com.ixtazo.plugins.healthfitness.helpers.ActivityTransitionHelperInterface
import com.ixtazo.plugins.healthfitness.helpers.AlarmManagerHelperInterface
import com.ixtazo.plugins.healthfitness.helpers.HealthConnectHelperInterface

interface HealthConnectDataManagerInterface {
    /**
     * Takes one custom permission array and four groups, and returns a set of strings directly: it
     * neither suspends nor uses callbacks.
     */
    fun setPermissionVariables(
        customPermissions: Array<HealthFitnessPermission>,
        allVariables: HealthFitnessGroupPermission,
        fitnessVariables: HealthFitnessGroupPermission,
        healthVariables: HealthFitnessGroupPermission,
        profileVariables: HealthFitnessGroupPermission
    ): Set<String>

    /**
     * The result arrives as a list of floats, so one record can yield more than one number.
     */
    suspend fun getLastRecord(
        healthRecord: HealthRecord,
        healthConnectClient: HealthConnectClient,
        healthConnectHelper: HealthConnectHelperInterface,
        onSuccess: (List<Float>) -> Unit,
        onError: (HealthFitnessError) -> Unit,
    )

    suspend fun writeData(
        healthRecord: HealthRecord,
        value: Double,
        healthConnectClient: HealthConnectClient,
        healthConnectHelper: HealthConnectHelperInterface,
        packageName: String,
        onSuccess: () -> Unit,
        onError: (HealthFitnessError) -> Unit
    )

    suspend fun setBackgroundJob(
        parameters: BackgroundJobParameters,
        foregroundNotificationTitle: String,
        foregroundNotificationDescription: String,
        healthConnectClient: HealthConnectClient,
        healthConnectHelper: HealthConnectHelperInterface,
        alarmManagerHelper: AlarmManagerHelperInterface,
        activityTransitionHelper: ActivityTransitionHelperInterface,
        context: Context,
        onSuccess: () -> Unit,
        onError: (HealthFitnessError) -> Unit,
    )

    /**
     * Unlike setting and deleting a job, takes no Context or helpers, so its signature gives it no
     * alarm or activity-transition helper.
     */
    fun updateBackgroundJob(
        parameters: UpdateBackgroundJobParameters,
        onSuccess: () -> Unit,
        onError: (HealthFitnessError) -> Unit
    )

    fun deleteBackgroundJob(
        jobId: String,
        context: Context,
        alarmManagerHelper: AlarmManagerHelperInterface,
        activityTransitionHelper: ActivityTransitionHelperInterface,
        onSuccess: () -> Unit,
        onError: (HealthFitnessError) -> Unit
    )

    fun listBackgroundJobs(
        onSuccess: (BackgroundJobsResponse) -> Unit,
        onError: (HealthFitnessError) -> Unit
    )

    /**
     * Has no onError parameter, so failures can't come back through a callback here.
     */
    suspend fun advancedQuery(
        parameters: HealthAdvancedQueryParameters,
        client: HealthConnectClient,
        context: Context
    ): HealthAdvancedQueryResponse

    fun openHealthConnect(
        context: Context,
        onSuccess: () -> Unit,
        onError: (HealthFitnessError) -> Unit
    )
}
