// Stand-in for kotlin-math (dev.romainguy.kotlin.math), written for Landedor: only what its sources use.
package dev.romainguy.kotlin.math

/**
 * A 3x3 matrix stored as its columns [x], [y] and [z]; [get] takes the column first, then the row.
 */
class Mat3(
    var x: Float3 = Float3(1f, 0f, 0f),
    var y: Float3 = Float3(0f, 1f, 0f),
    var z: Float3 = Float3(0f, 0f, 1f),
) {
    operator fun get(column: Int, row: Int): Float = when (column) {
        0 -> x[row]
        1 -> y[row]
        2 -> z[row]
        else -> throw IndexOutOfBoundsException("Mat3 has no column $column")
    }

    /**
     * A copy whose columns are new vectors, so changing them leaves this matrix unchanged.
     */
    fun copy() = Mat3(x.copy(), y.copy(), z.copy())

    /**
     * The elements row after row.
     */
    fun toFloatArray() = floatArrayOf(
        x.x, y.x, z.x,
        x.y, y.y, z.y,
        x.z, y.z, z.z,
    )

    companion object {
        fun identity() = Mat3()
    }
}
