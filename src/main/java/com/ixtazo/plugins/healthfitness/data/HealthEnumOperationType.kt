/*
 * Operation kinds an advanced query can ask for, matched by exact name.
 */
package com.ixtazo.plugins.healthfitness.data

enum class HealthEnumOperationType {
    RAW, AVERAGE, SUM, MAX, MIN
}
