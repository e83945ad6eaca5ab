/*
 * Implements HealthConnectRepositoryInterface by passing each call to the
 * HealthConnectDataManagerInterface given at construction, which is the only state this class
 * holds. Most methods hand on their arguments in the same order and wrap the caller's success and
 * error callbacks in lambdas that forward results and HealthFitnessError values unchanged. The
 * Health Connect client, helpers and Context are not kept between calls, so callers must supply
 * them each time. disconnectFromHealthConnect is the one method with its own logic: it revokes
 * permissions directly through the client instead of the data manager.
 */
package com.ixtazo.plugins.healthfitness.repository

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
import com.ixtazo.plugins.healthfitness.store.HealthStoreException
import com.ixtazo.plugins.healthfitness.viewmodel.HealthConnectDataManagerInterface

/**
 * HealthConnectRepository
 * Forwards the plugin's Health Connect operations to the data manager.
 */
class HealthConnectRepository(
    private val healthConnectDataManager: HealthConnectDataManagerInterface
) : HealthConnectRepositoryInterface {
    /**
     * Returns the data manager's Set<String> as is; this class neither caches nor checks it.
     */
    override fun setPermissionVariables(
        customPermissions: Array<HealthFitnessPermission>,
        allVariables: HealthFitnessGroupPermission,
        fitnessVariables: HealthFitnessGroupPermission,
        healthVariables: HealthFitnessGroupPermission,
        profileVariables: HealthFitnessGroupPermission
    ): Set<String> {
        return healthConnectDataManager.setPermissionVariables(
            customPermissions,
            allVariables,
            fitnessVariables,
            healthVariables,
            profileVariables
        )
    }

    /**
     * Suspends until the data manager's call returns, so it must run in a coroutine. The float
     * list reaches onSuccess exactly as the data manager produced it.
     */
    override suspend fun getLastRecord(
        healthRecord: HealthRecord,
        healthConnectClient: HealthConnectClient,
        healthConnectHelper: HealthConnectHelperInterface,
        onSuccess: (List<Float>) -> Unit,
        onError: (HealthFitnessError) -> Unit,
    ) {
        healthConnectDataManager.getLastRecord(
            healthRecord,
            healthConnectClient,
            healthConnectHelper,
            { result -> onSuccess(result) },
            { error -> onError(error) }
        )
    }

    /**
     * packageName is passed through untouched; onSuccess takes no value, so the caller learns only
     * that the write finished.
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
        healthConnectDataManager.writeData(
            healthRecord,
            value,
            healthConnectClient,
            healthConnectHelper,
            packageName,
            { onSuccess() },
            { error -> onError(error) }
        )
    }

    /**
     * Forwards all ten arguments in declaration order; notification text, helpers and Context go
     * to the data manager with no checks here.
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
        onError: (HealthFitnessError) -> Unit,
    ) {
        healthConnectDataManager.setBackgroundJob(
            parameters,
            foregroundNotificationTitle,
            foregroundNotificationDescription,
            healthConnectClient,
            healthConnectHelper,
            alarmManagerHelper,
            activityTransitionHelper,
            context,
            { onSuccess() },
            { error -> onError(error) }
        )
    }

    /**
     * Unlike setBackgroundJob this is not suspending and takes no client or helpers, only the
     * update parameters.
     */
    override fun updateBackgroundJob(
        parameters: UpdateBackgroundJobParameters,
        onSuccess: () -> Unit,
        onError: (HealthFitnessError) -> Unit
    ) {
        healthConnectDataManager.updateBackgroundJob(
            parameters,
            { onSuccess() },
            { error -> onError(error) }
        )
    }

    /**
     * Passes the same alarm and activity-transition helper types that setBackgroundJob receives,
     * so deletion can reach what scheduling used.
     */
    override fun deleteBackgroundJob(
        jobId: String,
        context: Context,
        alarmManagerHelper: AlarmManagerHelperInterface,
        activityTransitionHelper: ActivityTransitionHelperInterface,
        onSuccess: () -> Unit,
        onError: (HealthFitnessError) -> Unit
    ) {
        healthConnectDataManager.deleteBackgroundJob(
            jobId,
            context,
            alarmManagerHelper,
            activityTransitionHelper,
            { onSuccess() },
            { error -> onError(error) }
        )
    }

    /**
     * Takes no input; the BackgroundJobsResponse goes to onSuccess unchanged.
     */
    override fun listBackgroundJobs(
        onSuccess: (BackgroundJobsResponse) -> Unit,
        onError: (HealthFitnessError) -> Unit
    ) {
        healthConnectDataManager.listBackgroundJobs(
            { response -> onSuccess(response) },
            { error -> onError(error) }
        )
    }

    /**
     * Calls at most one callback when onSuccess returns normally, but if onSuccess throws, onError
     * also runs after onSuccess has partly run.
     */
    override suspend fun disconnectFromHealthConnect(
        healthConnectClient: HealthConnectClient,
        onSuccess: () -> Unit,
        onError: (HealthFitnessError) -> Unit
    ) {
        try {
            // Revokes every Health Connect permission granted to the app through the client's
            // permission controller.
            healthConnectClient.permissionController.revokeAllPermissions()
        } catch (_: Exception) {
            onError(HealthFitnessError.DISABLE_HEALTH_CONNECT_ERROR)
            // Returning here keeps onSuccess from running after a failed revoke.
            return
        }

        try {
            // An exception thrown inside the caller's own onSuccess is caught and reported as the
            // same disconnect error as a failed revoke.
            onSuccess()
        } catch (_: Exception) {
            onError(HealthFitnessError.DISABLE_HEALTH_CONNECT_ERROR)
        }
    }

    @Throws(HealthStoreException::class)
    override suspend fun advancedQuery(
        parameters: HealthAdvancedQueryParameters,
        client: HealthConnectClient,
        context: Context
    ): HealthAdvancedQueryResponse {
        return healthConnectDataManager.advancedQuery(parameters, client, context)
    }

    override fun openHealthConnect(
        context: Context,
        onSuccess: () -> Unit,
        onError: (HealthFitnessError) -> Unit
    ) {
        // Neither suspending nor client-based; only the Context and the two callbacks reach the
        // data manager.
        healthConnectDataManager.openHealthConnect(
            context,
            { onSuccess() },
            { error -> onError(error) }
        )
    }
}
