// Stand-in for kotlin-math (dev.romainguy.kotlin.math), written for Landedor: only what its sources use.
package dev.romainguy.kotlin.math

import kotlinx.serialization.Serializable

/**
 * Two float components, mutable in place.
 */
@Serializable
data class Float2(var x: Float = 0f, var y: Float = 0f) {

    /**
     * Component [index] in x, y order.
     */
    operator fun get(index: Int): Float = when (index) {
        0 -> x
        1 -> y
        else -> throw IndexOutOfBoundsException("Float2 has no component $index")
    }

    fun toFloatArray() = floatArrayOf(x, y)
}
