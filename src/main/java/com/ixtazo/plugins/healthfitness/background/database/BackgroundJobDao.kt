/*
 * Room generates this DAO's queries on backgroundJob_2. insert returns the new row id and, under
 * Room's default abort strategy, throws on a duplicate id; update and delete match rows by id.
 */
package com.ixtazo.plugins.healthfitness.background.database

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

@Dao
interface BackgroundJobDao {
    @Insert
    fun insert(backgroundJob: BackgroundJob): Long

    @Delete
    fun delete(backgroundJob: BackgroundJob)

    @Update
    fun update(backgroundJob: BackgroundJob)

    @Query("SELECT * FROM backgroundJob_2")
    fun getAll(): List<BackgroundJob>

    /**
     * Rows whose variable is null never match.
     */
    @Query("SELECT COUNT(*) FROM backgroundJob_2 WHERE variable = :name")
    fun getBackgroundJobCountForVariable(name: String): Int

    @Query("SELECT * FROM backgroundJob_2 WHERE id = :id")
    fun findById(id: String): BackgroundJob?

    @Query("SELECT * FROM backgroundJob_2 WHERE variable = :name")
    fun findByVariableName(name: String): List<BackgroundJob>
}
