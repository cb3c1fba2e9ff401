package io.landedor.graphics.geometry

import dev.romainguy.kotlin.math.Float2
import dev.romainguy.kotlin.math.Float3

/**
 * A unit cube centred on the origin, four vertices per face so every face has its own UVs.
 */
fun cube() = Geometry(
    positions = arrayOf(
        // +X, -X, +Y, -Y, +Z, -Z; each face's corners run counter-clockwise seen from outside.
        Float3(0.5f, -0.5f, 0.5f), Float3(0.5f, -0.5f, -0.5f), Float3(0.5f, 0.5f, -0.5f), Float3(0.5f, 0.5f, 0.5f),
        Float3(-0.5f, -0.5f, -0.5f), Float3(-0.5f, -0.5f, 0.5f), Float3(-0.5f, 0.5f, 0.5f), Float3(-0.5f, 0.5f, -0.5f),
        Float3(-0.5f, 0.5f, 0.5f), Float3(0.5f, 0.5f, 0.5f), Float3(0.5f, 0.5f, -0.5f), Float3(-0.5f, 0.5f, -0.5f),
        Float3(-0.5f, -0.5f, -0.5f), Float3(0.5f, -0.5f, -0.5f), Float3(0.5f, -0.5f, 0.5f), Float3(-0.5f, -0.5f, 0.5f),
        Float3(-0.5f, -0.5f, 0.5f), Float3(0.5f, -0.5f, 0.5f), Float3(0.5f, 0.5f, 0.5f), Float3(-0.5f, 0.5f, 0.5f),
        Float3(0.5f, -0.5f, -0.5f), Float3(-0.5f, -0.5f, -0.5f), Float3(-0.5f, 0.5f, -0.5f), Float3(0.5f, 0.5f, -0.5f),
    ),
    // Two triangles per face, in the same corner order as the quad.
    indices = (0 until 6).flatMap { face ->
        listOf(0, 1, 2, 2, 3, 0).map { face * 4 + it }
    }.toIntArray(),
    uvs = Array(24) {
        when (it % 4) {
            0 -> Float2(0f, 0f)
            1 -> Float2(1f, 0f)
            2 -> Float2(1f, 1f)
            else -> Float2(0f, 1f)
        }
    }
)
