/*
 * Foreground service started by the alarm receiver. onStartCommand shows a notification built from
 * the title and description extras, then checks the background jobs on an IO coroutine with a
 * fresh database and the shared Health Connect client. When the check ends, normally or by an
 * exception, the database is closed, the foreground notification removed and this start stopped.
 */
package com.ixtazo.plugins.healthfitness.background

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.ixtazo.plugins.healthfitness.HealthFitnessPlugin
import com.ixtazo.plugins.healthfitness.background.database.BackgroundJobDatabase
import com.ixtazo.plugins.healthfitness.viewmodel.HealthConnectDataManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Shows the foreground notification while it checks every active background job once, then
 * stops.
 */
class BackgroundJobService : Service() {

    /**
     * Start-only; binding returns no binder.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Must come first, because a service started with startForegroundService has to call
        // startForeground promptly or the platform stops the app; missing extras give a
        // notification with null texts.
        startForeground(
            FOREGROUND_NOTIFICATION_ID,
            createNotification(
                this,
                intent?.getStringExtra(BackgroundJobAlarmReceiver.EXTRA_TITLE),
                intent?.getStringExtra(BackgroundJobAlarmReceiver.EXTRA_DESCRIPTION)
            )
        )
        val database = BackgroundJobDatabase.create(this)
        CoroutineScope(Dispatchers.IO).launch {
            try {
                HealthConnectDataManager(database).checkBackgroundJobs(
                    this@BackgroundJobService,
                    HealthFitnessPlugin.healthConnectClient(this@BackgroundJobService)
                )
            } finally {
                database.close()
                stopForeground(STOP_FOREGROUND_REMOVE)
                // stopSelf(startId) stops only if no newer start has arrived meanwhile, so
                // overlapping starts do not cut each other's check short.
                stopSelf(startId)
            }
        }
        // Not restarted if the system kills it mid-check.
        return START_NOT_STICKY
    }

    companion object {
        private const val CHANNEL_ID = "health_fitness_background_jobs"
        private const val FOREGROUND_NOTIFICATION_ID = Int.MAX_VALUE

        fun createNotification(context: Context, title: String?, text: String?): Notification {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Re-creating the same channel id on each call keeps a single channel, and its id
            // doubles as its visible name.
            notificationManager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_DEFAULT)
            )
            return NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_popup_reminder)
                .setContentTitle(title)
                .setContentText(text)
                .build()
        }
    }
}
