package io.landedor.core.math

/**
 * Two integer components, as used for pixel sizes and positions. Division by a zero component
 * throws ArithmeticException.
 */
data class Int2(val x: Int, val y: Int) {

    /**
     * @return the component-wise product of this vector and [other]
     */
    operator fun times(other: Int2) = Int2(x * other.x, y * other.y)

    /**
     * @return the component-wise quotient of this vector and [other], e.g. (2560, 1440) / (1280, 720)
     * gives (2, 2)
     */
    operator fun div(other: Int2) = Int2(x / other.x, y / other.y)

    companion object {
        val ZERO = Int2(0, 0)
        val MAX_VALUE = Int2(Int.MAX_VALUE, Int.MAX_VALUE)
    }
}
