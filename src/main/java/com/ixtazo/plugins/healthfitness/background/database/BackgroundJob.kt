/*
 * Room row for one background job in table backgroundJob_2; properties without @ColumnInfo, such
 * as variable, value and isActive, use their own names as columns.
 */
package com.ixtazo.plugins.healthfitness.background.database

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * notificationId is the row of backgroundJobNotification that holds the notification's title and
 * body.
 */
@Entity(tableName = "backgroundJob_2")
class BackgroundJob {
    /**
     * The primary key, so ids must be unique; the empty default stays unless an id is set.
     */
    @PrimaryKey
    var id: String = ""
    var variable: String? = null
    var comparison: String? = null
    var value: Float = 0f
    @ColumnInfo(name = "time_unit")
    var timeUnit: String? = null
    @ColumnInfo(name = "time_unit_grouping")
    var timeUnitGrouping: Int? = null
    @ColumnInfo(name = "notification_id")
    var notificationId: Long? = null
    @ColumnInfo(name = "notification_frequency")
    var notificationFrequency: String? = null
    @ColumnInfo(name = "notification_frequency_grouping")
    var notificationFrequencyGrouping: Int = 1
    @ColumnInfo(name = "next_notification_timestamp")
    var nextNotificationTimestamp: Long = 0
    var isActive: Boolean = true
}
