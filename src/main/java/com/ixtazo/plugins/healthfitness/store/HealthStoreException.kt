/*
 * Exception carrying a HealthFitnessError, with the error's message as its own.
 */
package com.ixtazo.plugins.healthfitness.store

import com.ixtazo.plugins.healthfitness.data.HealthFitnessError

class HealthStoreException(val error: HealthFitnessError) : Exception(error.message)
