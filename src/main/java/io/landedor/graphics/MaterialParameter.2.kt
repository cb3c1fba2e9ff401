package io.landedor.graphics

import dev.romainguy.kotlin.math.Mat4

/**
 * Converts a Mat4 to a transposed FloatArray.
 */
internal fun Mat4.toTransposedFloatArray(): FloatArray {
    val result = FloatArray(16)

    // Each vector's four components are stored consecutively, so w.x lands at index 12.
    result[0] = x.x
    result[1] = x.y
    result[2] = x.z
    result[3] = x.w

    result[4] = y.x
    result[5] = y.y
    result[6] = y.z
    result[7] = y.w

    result[8] = z.x
    result[9] = z.y
    result[10] = z.z
    result[11] = z.w

    result[12] = w.x
    result[13] = w.y
    result[14] = w.z
    result[15] = w.w

    return result
}
