/*
 * Room database for the background jobs, plus a notification table handled with raw SQL through
 * openHelper rather than through an entity. create builds a new instance on each call, and
 * BackgroundJobService closes its own when done.
 */
package com.ixtazo.plugins.healthfitness.background.database

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * The app's one database: the background jobs, and in backgroundJobNotification the title and
 * body of each job's notification, found by the job's notification_id.
 */
@Database(entities = [BackgroundJob::class], version = 1)
abstract class BackgroundJobDatabase : RoomDatabase() {

    abstract fun backgroundJobDao(): BackgroundJobDao

    /**
     * Returns the new row id; CONFLICT_ABORT aborts the insert on a constraint clash.
     */
    fun insertNotification(title: String?, body: String?): Long =
        openHelper.writableDatabase.insert(
            NOTIFICATION_TABLE, SQLiteDatabase.CONFLICT_ABORT,
            ContentValues().apply { put("title", title); put("body", body) })

    /**
     * null when no row has that id; use closes the cursor either way.
     */
    fun findNotification(id: Long): Pair<String?, String?>? =
        openHelper.readableDatabase.query("SELECT title, body FROM $NOTIFICATION_TABLE WHERE id = ?", arrayOf(id))
            .use { if (it.moveToFirst()) it.getString(0) to it.getString(1) else null }

    fun updateNotification(id: Long, title: String?, body: String?) {
        val values = ContentValues()
        // A null argument leaves that column unchanged, and with both null no update runs.
        title?.let { values.put("title", it) }
        body?.let { values.put("body", it) }
        if (values.size() > 0) {
            openHelper.writableDatabase.update(NOTIFICATION_TABLE, SQLiteDatabase.CONFLICT_ABORT, values, "id = ?", arrayOf(id))
        }
    }

    fun deleteNotification(id: Long) {
        openHelper.writableDatabase.delete(NOTIFICATION_TABLE, "id = ?", arrayOf(id))
    }

    companion object {
        const val NOTIFICATION_TABLE = "backgroundJobNotification"
        private const val DATABASE_NAME = "health_fitness.db"

        /**
         * Uses the application context so the database does not keep an activity or service alive.
         */
        fun create(context: Context): BackgroundJobDatabase =
            Room.databaseBuilder(context.applicationContext, BackgroundJobDatabase::class.java, DATABASE_NAME).build()
    }
}
