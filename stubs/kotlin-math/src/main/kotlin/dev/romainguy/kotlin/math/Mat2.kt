// Stand-in for kotlin-math (dev.romainguy.kotlin.math), written for Landedor: only what its sources use.
package dev.romainguy.kotlin.math

/**
 * A 2x2 matrix stored as its columns [x] and [y]; [get] takes the column first, then the row.
 */
class Mat2(
    var x: Float2 = Float2(1f, 0f),
    var y: Float2 = Float2(0f, 1f),
) {
    operator fun get(column: Int, row: Int): Float = when (column) {
        0 -> x[row]
        1 -> y[row]
        else -> throw IndexOutOfBoundsException("Mat2 has no column $column")
    }

    /**
     * A copy whose columns are new vectors, so changing them leaves this matrix unchanged.
     */
    fun copy() = Mat2(x.copy(), y.copy())

    /**
     * The elements row after row.
     */
    fun toFloatArray() = floatArrayOf(
        x.x, y.x,
        x.y, y.y,
    )

    companion object {
        fun identity() = Mat2()
    }
}
