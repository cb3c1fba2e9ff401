// Stand-in for kotlin-math (dev.romainguy.kotlin.math), written for Landedor: only what its sources use.
package dev.romainguy.kotlin.math

import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.sqrt

/**
 * A 4x4 matrix stored as its columns [x], [y], [z] and [w]; [w] holds the translation. [get] and
 * [set] take the column first, then the row. A new Mat4 is the identity.
 */
class Mat4(
    var x: Float4 = Float4(1f, 0f, 0f, 0f),
    var y: Float4 = Float4(0f, 1f, 0f, 0f),
    var z: Float4 = Float4(0f, 0f, 1f, 0f),
    var w: Float4 = Float4(0f, 0f, 0f, 1f),
) {
    operator fun get(column: Int, row: Int): Float = column(column)[row]

    operator fun set(column: Int, row: Int, value: Float) {
        val c = column(column)
        when (row) {
            0 -> c.x = value
            1 -> c.y = value
            2 -> c.z = value
            3 -> c.w = value
            else -> throw IndexOutOfBoundsException("Mat4 has no row $row")
        }
    }

    /**
     * The product applies [m] first, then this matrix.
     */
    operator fun times(m: Mat4) = Mat4(this * m.x, this * m.y, this * m.z, this * m.w)

    operator fun times(v: Float4) = Float4(
        x.x * v.x + y.x * v.y + z.x * v.z + w.x * v.w,
        x.y * v.x + y.y * v.y + z.y * v.z + w.y * v.w,
        x.z * v.x + y.z * v.y + z.z * v.z + w.z * v.w,
        x.w * v.x + y.w * v.y + z.w * v.z + w.w * v.w,
    )

    /**
     * The rotation of the upper 3x3 part as Euler angles in degrees, the same angles that
     * [Quaternion.fromEuler] takes. Each basis column is divided by its length first, so a scaled
     * matrix gives the angles of its rotation.
     */
    val rotation: Float3
        get() {
            val xLength = sqrt(x.x * x.x + x.y * x.y + x.z * x.z)
            val yLength = sqrt(y.x * y.x + y.y * y.y + y.z * y.z)
            val zLength = sqrt(z.x * z.x + z.y * z.y + z.z * z.z)
            // Row r, column c of the rotation R = Rz * Ry * Rx.
            val r00 = x.x / xLength
            val r10 = x.y / xLength
            val r20 = x.z / xLength
            val r11 = y.y / yLength
            val r21 = y.z / yLength
            val r12 = z.y / zLength
            val r22 = z.z / zLength

            val angleY = asin((-r20).coerceIn(-1f, 1f))
            // At +-90 degrees around Y, rotations around X and Z turn the same axis: Z is taken as
            // 0 and X carries all of it.
            return if (abs(r20) < 0.99999f) {
                Float3(degrees(atan2(r21, r22)), degrees(angleY), degrees(atan2(r10, r00)))
            } else {
                Float3(degrees(atan2(-r12, r11)), degrees(angleY), 0f)
            }
        }

    /**
     * A copy whose columns are new vectors, so changing them leaves this matrix unchanged.
     */
    fun copy() = Mat4(x.copy(), y.copy(), z.copy(), w.copy())

    /**
     * The elements row after row, so the first 12 are the upper three rows.
     */
    fun toFloatArray() = floatArrayOf(
        x.x, y.x, z.x, w.x,
        x.y, y.y, z.y, w.y,
        x.z, y.z, z.z, w.z,
        x.w, y.w, z.w, w.w,
    )

    private fun column(index: Int) = when (index) {
        0 -> x
        1 -> y
        2 -> z
        3 -> w
        else -> throw IndexOutOfBoundsException("Mat4 has no column $index")
    }

    companion object {
        fun identity() = Mat4()

        /**
         * Builds a matrix from its 16 elements given row after row, as a matrix is written on
         * paper.
         */
        fun of(vararg a: Float) = Mat4(
            Float4(a[0], a[4], a[8], a[12]),
            Float4(a[1], a[5], a[9], a[13]),
            Float4(a[2], a[6], a[10], a[14]),
            Float4(a[3], a[7], a[11], a[15]),
        )
    }
}

/**
 * A matrix that moves points by [t].
 */
fun translation(t: Float3) = Mat4(w = Float4(t.x, t.y, t.z, 1f))

/**
 * A matrix that scales points by [s] along each axis.
 */
fun scale(s: Float3) = Mat4(
    Float4(s.x, 0f, 0f, 0f),
    Float4(0f, s.y, 0f, 0f),
    Float4(0f, 0f, s.z, 0f),
)

/**
 * The inverse of [m], by Gauss-Jordan elimination with partial pivoting. A singular matrix gives
 * infinite or NaN elements.
 */
fun inverse(m: Mat4): Mat4 {
    // Each row holds a row of m followed by a row of the identity.
    val rows = Array(4) { r -> FloatArray(8) { c -> if (c < 4) m[c, r] else if (c - 4 == r) 1f else 0f } }
    for (pivot in 0 until 4) {
        val best = (pivot until 4).maxBy { abs(rows[it][pivot]) }
        rows[pivot] = rows[best].also { rows[best] = rows[pivot] }
        val p = rows[pivot][pivot]
        for (c in 0 until 8) rows[pivot][c] /= p
        for (r in 0 until 4) {
            if (r == pivot) continue
            val f = rows[r][pivot]
            for (c in 0 until 8) rows[r][c] -= f * rows[pivot][c]
        }
    }
    val result = Mat4()
    for (r in 0 until 4) for (c in 0 until 4) result[c, r] = rows[r][c + 4]
    return result
}

private fun degrees(radians: Float) = Math.toDegrees(radians.toDouble()).toFloat()
