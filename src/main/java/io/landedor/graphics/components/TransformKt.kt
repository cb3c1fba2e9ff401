package io.landedor.graphics.components

import dev.romainguy.kotlin.math.Float3
import dev.romainguy.kotlin.math.Mat4

/**
 * Only the diagonal is set, and w stays 1 so translation is untouched.
 */
internal fun Float3.toScalingMatrix(): Mat4 {
    val matrix = Mat4()
    matrix[0, 0] = x
    matrix[1, 1] = y
    matrix[2, 2] = z
    matrix[3, 3] = 1f
    return matrix
}
