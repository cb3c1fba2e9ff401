/*
 * Builds a 1×1 quad in the XY plane centred on the origin, scales then translates its four
 * corners, and pairs them with two triangles and corner UVs.
 */
package io.landedor.graphics.geometry

import dev.romainguy.kotlin.math.Float2
import dev.romainguy.kotlin.math.Float3

@Suppress("UNUSED")
fun quad(
    translate: Float3 = Float3(0f, 0f, 0f),
    scale: Float3 = Float3(1f, 1f, 1f),
) = Geometry(
    positions = Array(4) {
        val v = when (it) {
            0 -> Float3(-0.5F, -0.5f, 0f)
            1 -> Float3(0.5F, -0.5f, 0f)
            2 -> Float3(0.5F, 0.5f, 0f)
            else -> Float3(-0.5F, 0.5f, 0f)
        }
        // Scaling comes before translation, so scale (2,2,1) and translate (1,0,0) move corner 0
        // from (-0.5,-0.5,0) to (-1,-1,0) and then to (0,-1,0).
        val scaled = Float3(v.x * scale.x, v.y * scale.y, v.z * scale.z)
        Float3(scaled.x + translate.x, scaled.y + translate.y, scaled.z + translate.z)
    },
    indices = intArrayOf(
        0, 1, 2,
        2, 3, 0,
    ),
    uvs = arrayOf(
        Float2(0.0f, 0f),
        Float2(1.0f, 0f),
        Float2(1.0f, 1f),
        Float2(0.0f, 1f),
    )
)
