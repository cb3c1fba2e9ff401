package io.landedor.core.math

import kotlinx.serialization.Serializable

/**
 * Three signed 32-bit components, e.g. voxel coordinates or model dimensions.
 */
@Serializable
data class Int3(val x: Int, val y: Int, val z: Int) {

    /**
     * @return the component-wise sum of this vector and [other]
     */
    operator fun plus(other: Int3) = Int3(x + other.x, y + other.y, z + other.z)
}
