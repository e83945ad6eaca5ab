/*
 * Converts between instants and local date-times in the device's default time zone.
 */
package com.ixtazo.plugins.healthfitness.utils

import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId

fun Instant.toLocalDateTime(): LocalDateTime = LocalDateTime.ofInstant(this, ZoneId.systemDefault())

fun LocalDateTime.toInstant(): Instant = atZone(ZoneId.systemDefault()).toInstant()
