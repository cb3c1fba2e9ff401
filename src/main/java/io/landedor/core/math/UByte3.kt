package io.landedor.core.math

import kotlinx.serialization.Serializable

/**
 * Three unsigned 8-bit components. Arithmetic widens to Int, then truncates back to the low 8
 * bits, so results wrap modulo 256. For example, 200 + 100 gives 44, and 10 - 20 gives 246.
 * Division or remainder by a zero component or divisor throws ArithmeticException.
 */
@Serializable
data class UByte3(val x: UByte, val y: UByte, val z: UByte) {

    /**
     * Converts this vector to an [Int3].
     */
    fun toInt3() = Int3(x.toInt(), y.toInt(), z.toInt())

    /**
     * @return the component-wise sum of this vector and [other], wrapping on overflow
     */
    operator fun plus(other: UByte3) = UByte3(
        (x.toInt() + other.x.toInt()).toUByte(),
        (y.toInt() + other.y.toInt()).toUByte(),
        (z.toInt() + other.z.toInt()).toUByte()
    )

    /**
     * @return the component-wise difference of this vector and [other], wrapping on underflow
     */
    operator fun minus(other: UByte3) = UByte3(
        (x.toInt() - other.x.toInt()).toUByte(),
        (y.toInt() - other.y.toInt()).toUByte(),
        (z.toInt() - other.z.toInt()).toUByte()
    )

    /**
     * @return the component-wise product of this vector and [other], wrapping on overflow
     */
    operator fun times(other: UByte3) = UByte3(
        (x.toInt() * other.x.toInt()).toUByte(),
        (y.toInt() * other.y.toInt()).toUByte(),
        (z.toInt() * other.z.toInt()).toUByte()
    )

    /**
     * @return the component-wise quotient of this vector and [other]
     */
    operator fun div(other: UByte3) = UByte3(
        (x.toInt() / other.x.toInt()).toUByte(),
        (y.toInt() / other.y.toInt()).toUByte(),
        (z.toInt() / other.z.toInt()).toUByte()
    )

    /**
     * @return this vector with each component divided by [other]
     */
    operator fun div(other: UByte) = UByte3(
        (x.toInt() / other.toInt()).toUByte(),
        (y.toInt() / other.toInt()).toUByte(),
        (z.toInt() / other.toInt()).toUByte()
    )

    /**
     * @return this vector with each component taken modulo [other]
     */
    operator fun rem(other: UInt) = UByte3(
        (x.toUInt() % other).toUByte(),
        (y.toUInt() % other).toUByte(),
        (z.toUInt() % other).toUByte()
    )

    companion object {
        val ZERO = UByte3(0U, 0U, 0U)
        val ONE = UByte3(1U, 1U, 1U)
        // Every component is 255, so MAX_VALUE + ONE wraps to ZERO.
        val MAX_VALUE = UByte3(UByte.MAX_VALUE, UByte.MAX_VALUE, UByte.MAX_VALUE)
    }
}
