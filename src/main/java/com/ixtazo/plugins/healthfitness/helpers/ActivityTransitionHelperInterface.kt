package com.ixtazo.plugins.healthfitness.helpers

/**
 * Activity transitions serve variables that need them; none of this plugin's variables does, so
 * the data manager calls nothing on it.
 */
interface ActivityTransitionHelperInterface

class ActivityTransitionHelper : ActivityTransitionHelperInterface
