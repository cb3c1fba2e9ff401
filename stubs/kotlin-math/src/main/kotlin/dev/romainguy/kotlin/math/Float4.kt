// Stand-in for kotlin-math (dev.romainguy.kotlin.math), written for Landedor: only what its sources use.
package dev.romainguy.kotlin.math

import kotlinx.serialization.Serializable

/**
 * Four float components, mutable in place. A matrix column is a Float4, so setting a component of
 * a column changes the matrix.
 */
@Serializable
data class Float4(var x: Float = 0f, var y: Float = 0f, var z: Float = 0f, var w: Float = 0f) {

    /**
     * A new Float3 of the first three components.
     */
    val xyz: Float3
        get() = Float3(x, y, z)

    /**
     * Component [index] in x, y, z, w order.
     */
    operator fun get(index: Int): Float = when (index) {
        0 -> x
        1 -> y
        2 -> z
        3 -> w
        else -> throw IndexOutOfBoundsException("Float4 has no component $index")
    }

    fun toFloatArray() = floatArrayOf(x, y, z, w)
}
