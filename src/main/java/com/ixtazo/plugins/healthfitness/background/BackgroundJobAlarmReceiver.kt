package com.ixtazo.plugins.healthfitness.background

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat

/**
 * The background jobs' alarm: starts the foreground service that checks them, handing on the
 * foreground notification's texts.
 */
class BackgroundJobAlarmReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        ContextCompat.startForegroundService(
            context,
            Intent(context, BackgroundJobService::class.java).putExtras(intent)
        )
    }

    companion object {
        const val EXTRA_TITLE = "com.ixtazo.plugins.healthfitness.extra.TITLE"
        const val EXTRA_DESCRIPTION = "com.ixtazo.plugins.healthfitness.extra.DESCRIPTION"
    }
}
