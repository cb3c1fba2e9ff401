// Stand-in for kotlin-math (dev.romainguy.kotlin.math), written for Landedor: only what its sources use.
package dev.romainguy.kotlin.math

import kotlinx.serialization.Serializable

/**
 * Three float components, mutable in place.
 */
@Serializable
data class Float3(var x: Float = 0f, var y: Float = 0f, var z: Float = 0f) {

    /**
     * All three components set to [v].
     */
    constructor(v: Float) : this(v, v, v)

    /**
     * Component [index] in x, y, z order.
     */
    operator fun get(index: Int): Float = when (index) {
        0 -> x
        1 -> y
        2 -> z
        else -> throw IndexOutOfBoundsException("Float3 has no component $index")
    }

    operator fun unaryMinus() = Float3(-x, -y, -z)

    operator fun div(v: Float) = Float3(x / v, y / v, z / v)

    fun toFloatArray() = floatArrayOf(x, y, z)
}
