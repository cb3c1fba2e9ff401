/*
 * Holds four unsigned bytes as an immutable, serializable vector with component-wise arithmetic;
 * each operation computes in UInt, then truncates back to eight bits.
 */
package io.landedor.core.math

import kotlinx.serialization.Serializable

@Serializable
data class UByte4 (
    val x: UByte,
    val y: UByte,
    val z: UByte,
    val w: UByte
) {
    constructor(other: UByte3, w: UByte): this(other.x, other.y, other.z, w)
    constructor(other: UByte4): this(other.x, other.y, other.z, other.w)

    /**
     * Builds a new UByte3 on each read, dropping w.
     */
    val xyz: UByte3 get() = UByte3(x, y, z)

    /**
     * Sums wrap modulo 256, e.g. 200u + 100u gives 300, stored as 44.
     */
    inline operator fun plus(other: UByte4): UByte4 = UByte4(
        (this.x + other.x).toUByte(),
        (this.y + other.y).toUByte(),
        (this.z + other.z).toUByte(),
        (this.w + other.w).toUByte()
    )

    /**
     * A negative difference wraps: 10u - 20u gives 246.
     */
    inline operator fun minus(other: UByte4): UByte4 = UByte4(
        (this.x - other.x).toUByte(),
        (this.y - other.y).toUByte(),
        (this.z - other.z).toUByte(),
        (this.w - other.w).toUByte()
    )

    /**
     * Products keep only their low eight bits, so 16u * 16u yields 0.
     */
    inline operator fun times(other: UByte4): UByte4 = UByte4(
        (this.x * other.x).toUByte(),
        (this.y * other.y).toUByte(),
        (this.z * other.z).toUByte(),
        (this.w * other.w).toUByte()
    )

    /**
     * A zero divisor component throws ArithmeticException; quotients never exceed the dividend, so
     * truncation loses nothing.
     */
    inline fun div(other: UByte4): UByte4 = UByte4(
        (this.x / other.x).toUByte(),
        (this.y / other.y).toUByte(),
        (this.z / other.z).toUByte(),
        (this.w / other.w).toUByte()
    )

    inline fun div(other: UByte): UByte4 = UByte4(
        (this.x / other).toUByte(),
        (this.y / other).toUByte(),
        (this.z / other).toUByte(),
        (this.w / other).toUByte()
    )

    companion object {
        val ZERO = UByte4(0u, 0u, 0u, 0u)
        val MAX_VALUE = UByte4(UByte.MAX_VALUE, UByte.MAX_VALUE, UByte.MAX_VALUE, UByte.MAX_VALUE)
    }
}
