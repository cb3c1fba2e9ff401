/*
 * Holds an indexed mesh as per-vertex arrays (positions, uvs, colors), an index array, and
 * surfaces that split the indices into ranges. mergeWith and plus both append a second geometry,
 * but mergeWith rebases its indices into a single surface, while plus keeps them local and shifts
 * each surface's vertex offset instead.
 */
package io.landedor.graphics.geometry

import dev.romainguy.kotlin.math.Float2
import dev.romainguy.kotlin.math.Float3
import dev.romainguy.kotlin.math.Float4
import kotlinx.serialization.Serializable

@Serializable
class Geometry(
    val positions: Array<Float3>,
    val indices: IntArray,
    val uvs: Array<Float2>,
    val colors: Array<Float4> = defaultColors(positions),
    val surfaces: Array<Surface> = defaultSurfaces(indices),
) {

    fun mergeWith(other: Geometry): Geometry {
        val allPositions = positions + other.positions
        // Other's indices are shifted past this mesh's vertices, so with 4 positions, index 2
        // becomes 6; colors and surfaces revert to defaults.
        val allIndices = indices + other.indices.map { positions.size + it }.toIntArray()
        val allUvs = uvs + other.uvs
        return Geometry(allPositions, allIndices, allUvs)
    }

    fun clone() = Geometry(
        positions.map { it.copy() }.toTypedArray(),
        indices.clone(),
        uvs.map { it.copy() }.toTypedArray(),
        colors.map { it.copy() }.toTypedArray(),
        surfaces.map { it.clone() }.toTypedArray(),
    )

    operator fun plus(other: Geometry): Geometry {

        val allPositions = positions + other.positions
        val allIndices = indices + other.indices
        val allUvs = uvs + other.uvs
        val allColors = colors + other.colors
        // Indices stay unshifted, so with 4 positions and 6 indices, a surface (0, 0, 3) becomes
        // (4, 6, 3).
        val allSurfaces = surfaces + other.surfaces.map {
            Surface(it.firstVertex + positions.size, it.firstIndex + indices.size, it.count)
        }.toTypedArray()

        return Geometry(allPositions, allIndices, allUvs, allColors, allSurfaces)
    }

    override fun toString(): String {
        return """Geometry(
   positions = ${positions.show()}
   indices = ${indices.show()}
   uvs = ${uvs.show()}
   colors = ${colors.show()}
   surfaces = ${surfaces.show()}
)"""
    }
}

/**
 * The defaults give no colors and one surface of count 0.
 */
fun emptyGeometry(): Geometry = Geometry(
    Array(0) { Float3() },
    IntArray(0),
    Array(0) { Float2() },
)

fun <T> Array<T>.show(): String {
    return "[ ${joinToString(", ")} ]"
}

fun IntArray.show(): String {
    return "[ ${joinToString(", ")} ]"
}


fun defaultColors(positions: Array<Float3>): Array<Float4> = positions.map {
    Float4(1f, 1f, 1f, 1f)
}.toTypedArray()

/**
 * One surface starting at vertex 0 and index 0 that spans every index.
 */
private fun defaultSurfaces(indices: IntArray): Array<Surface> = arrayOf(Surface(0, 0, indices.size))
