// Stand-in for kotlin-math (dev.romainguy.kotlin.math), written for Landedor: only what its sources use.
package dev.romainguy.kotlin.math

import kotlin.math.cos
import kotlin.math.sin

/**
 * A rotation as the quaternion w + xi + yj + zk.
 */
data class Quaternion(var x: Float, var y: Float, var z: Float, var w: Float) {

    /**
     * The quaternion with components x, y, z, w of [v].
     */
    constructor(v: Float4) : this(v.x, v.y, v.z, v.w)

    /**
     * The rotation as a matrix with no translation; the quaternion is taken to be of unit length.
     */
    fun toMatrix() = Mat4(
        Float4(1f - 2f * (y * y + z * z), 2f * (x * y + z * w), 2f * (x * z - y * w), 0f),
        Float4(2f * (x * y - z * w), 1f - 2f * (x * x + z * z), 2f * (y * z + x * w), 0f),
        Float4(2f * (x * z + y * w), 2f * (y * z - x * w), 1f - 2f * (x * x + y * y), 0f),
    )

    /**
     * The Euler angles in degrees that [fromEuler] turns back into this rotation.
     */
    fun toEulerAngles(): Float3 = toMatrix().rotation

    companion object {
        /**
         * The rotation by [d].x degrees around X, then [d].y around Y, then [d].z around Z, all
         * around the fixed axes.
         */
        fun fromEuler(d: Float3): Quaternion {
            val hx = Math.toRadians(d.x.toDouble()).toFloat() * 0.5f
            val hy = Math.toRadians(d.y.toDouble()).toFloat() * 0.5f
            val hz = Math.toRadians(d.z.toDouble()).toFloat() * 0.5f
            val cx = cos(hx)
            val sx = sin(hx)
            val cy = cos(hy)
            val sy = sin(hy)
            val cz = cos(hz)
            val sz = sin(hz)
            // The product qz * qy * qx of the three single-axis rotations.
            return Quaternion(
                sx * cy * cz - cx * sy * sz,
                cx * sy * cz + sx * cy * sz,
                cx * cy * sz - sx * sy * cz,
                cx * cy * cz + sx * sy * sz,
            )
        }
    }
}
