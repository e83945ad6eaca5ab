package com.ixtazo.plugins.healthfitness.data.types

/** accessType is READ, WRITE or READWRITE. */
data class HealthFitnessPermission(val variable: String?, val accessType: String?)

data class HealthFitnessGroupPermission(val isActive: Boolean, val accessType: String?)
