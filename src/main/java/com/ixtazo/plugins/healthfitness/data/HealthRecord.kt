/*
 * Maps each supported variable name to its HealthVariable and permission group; every entry takes
 * the default HEALTH group, so no record falls in FITNESS or PROFILE.
 */
package com.ixtazo.plugins.healthfitness.data

import com.ixtazo.plugins.healthfitness.data.types.HealthVariable
import com.ixtazo.plugins.healthfitness.data.variables.SubsetHealthForHealth

/**
 * The variables the plugin knows, each with its HealthVariable and the permission group it is in.
 */
enum class HealthRecord(val variable: HealthVariable, val group: String = HEALTH_GROUP) {
    HEART_RATE(SubsetHealthForHealth.heartRateVariable),
    SLEEP(SubsetHealthForHealth.sleepVariable),
    BLOOD_PRESSURE(SubsetHealthForHealth.bloodPressureVariable),
    BLOOD_GLUCOSE(SubsetHealthForHealth.bloodGlucoseVariable),
    OXYGEN_SATURATION(SubsetHealthForHealth.oxygenSaturationVariable),
    BODY_TEMPERATURE(SubsetHealthForHealth.bodyTemperatureVariable);

    companion object {
        const val FITNESS_GROUP = "FITNESS"
        const val HEALTH_GROUP = "HEALTH"
        const val PROFILE_GROUP = "PROFILE"

        /**
         * Exact, case-sensitive match on the constant name; null or an unknown name gives null,
         * which callers turn into VARIABLE_NOT_AVAILABLE_ERROR or skip.
         */
        fun fromName(name: String?): HealthRecord? = values().firstOrNull { it.name == name }
    }
}
