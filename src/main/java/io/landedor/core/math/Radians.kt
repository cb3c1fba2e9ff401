package io.landedor.core.math

import kotlin.math.PI

/**
 * Converts an angle in degrees to radians, e.g. 180 gives PI.
 */
fun Float.toRadians(): Float = this * (PI.toFloat() / 180f)
