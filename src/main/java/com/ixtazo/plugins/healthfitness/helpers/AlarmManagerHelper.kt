/*
 * Schedules and cancels the broadcast alarm that wakes BackgroundJobAlarmReceiver.
 */
package com.ixtazo.plugins.healthfitness.helpers

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.ixtazo.plugins.healthfitness.background.BackgroundJobAlarmReceiver

/**
 * One repeating alarm serves every background job; its intent carries the foreground
 * notification's texts.
 */
class AlarmManagerHelper : AlarmManagerHelperInterface {

    override fun setAlarm(context: Context, foregroundNotificationTitle: String, foregroundNotificationDescription: String) {
        val intent = Intent(context, BackgroundJobAlarmReceiver::class.java)
            .putExtra(BackgroundJobAlarmReceiver.EXTRA_TITLE, foregroundNotificationTitle)
            .putExtra(BackgroundJobAlarmReceiver.EXTRA_DESCRIPTION, foregroundNotificationDescription)
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // RTC_WAKEUP wakes the device; the first alarm fires 15 minutes from now and then every 15
        // minutes. setRepeating replaces any alarm with an equal PendingIntent, so calling
        // setAlarm again restarts the countdown instead of adding a second alarm.
        alarmManager.setRepeating(
            AlarmManager.RTC_WAKEUP,
            System.currentTimeMillis() + AlarmManager.INTERVAL_FIFTEEN_MINUTES,
            AlarmManager.INTERVAL_FIFTEEN_MINUTES,
            pendingIntent(context, intent)
        )
    }

    override fun cancelAlarm(context: Context) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.cancel(pendingIntent(context, Intent(context, BackgroundJobAlarmReceiver::class.java)))
    }

    /**
     * Request code 0 and the same component make both calls resolve to one PendingIntent, since
     * extras do not count in intent matching; FLAG_UPDATE_CURRENT puts the newest texts into it.
     */
    private fun pendingIntent(context: Context, intent: Intent) = PendingIntent.getBroadcast(
        context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
}
