/*
 * Schedules and cancels the background-job alarm; HealthConnectDataManager receives it as an
 * argument.
 */
package com.ixtazo.plugins.healthfitness.helpers

import android.content.Context

interface AlarmManagerHelperInterface {
    fun setAlarm(context: Context, foregroundNotificationTitle: String, foregroundNotificationDescription: String)
    fun cancelAlarm(context: Context)
}
