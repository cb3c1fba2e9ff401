/*
 * Holds the 256 palette colors read from the 1024 RGBA data bytes, and has no children; toString
 * lists every color.
 */
package io.landedor.graphics.voxels.ports.vox

import io.landedor.core.math.UByte4

/**
 * tag = RGBA
 * dataSize = 1024
 * childrenSize = 0
 */
class RGBAChunk(@Suppress("ArrayInDataClass") val colors: Array<UByte4>) : Chunk {
    override val children: List<Chunk> = listOf()

    override fun toString(): String {
        return "RGBAChunk(colors=[${colors.joinToString(", ")}])"
    }
}
