package com.ixtazo.plugins.healthfitness.repository

import androidx.health.connect.client.HealthConnectClient
import com.ixtazo.plugins.healthfitness.data.HealthFitnessError
import com.ixtazo.plugins.healthfitness.viewmodel.HealthConnectDataManagerInterface

/**
 * The data manager's operations, which the repository forwards, and the disconnect that it does
 * itself.
 */
interface HealthConnectRepositoryInterface : HealthConnectDataManagerInterface {
    suspend fun disconnectFromHealthConnect(
        healthConnectClient: HealthConnectClient,
        onSuccess: () -> Unit,
        onError: (HealthFitnessError) -> Unit
    )
}
