/*
 * Gives names to Health Connect's sleep-stage constants.
 */
package com.ixtazo.plugins.healthfitness.data.variables

import androidx.health.connect.client.records.SleepSessionRecord

enum class HealthSleepStage(val id: Int) {
    UNKNOWN(SleepSessionRecord.STAGE_TYPE_UNKNOWN),
    AWAKE(SleepSessionRecord.STAGE_TYPE_AWAKE),
    SLEEPING(SleepSessionRecord.STAGE_TYPE_SLEEPING),
    OUT_OF_BED(SleepSessionRecord.STAGE_TYPE_OUT_OF_BED),
    LIGHT(SleepSessionRecord.STAGE_TYPE_LIGHT),
    DEEP(SleepSessionRecord.STAGE_TYPE_DEEP),
    REM(SleepSessionRecord.STAGE_TYPE_REM),
    AWAKE_IN_BED(SleepSessionRecord.STAGE_TYPE_AWAKE_IN_BED);

    companion object {
        /**
         * An id that matches no entry falls back to UNKNOWN, so the result is always one of the
         * eight names.
         */
        fun getStringValueById(id: Int): String =
            (values().firstOrNull { it.id == id } ?: UNKNOWN).name
    }
}
