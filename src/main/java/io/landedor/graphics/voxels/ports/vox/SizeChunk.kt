/*
 * Holds the three dimensions read from the 12 SIZE data bytes, and has no children.
 */
package io.landedor.graphics.voxels.ports.vox

import io.landedor.core.math.Int3

/**
 * tag = SIZE
 * dataSize = 12
 */
class SizeChunk(val dimensions: Int3) : Chunk {
    override val children: List<Chunk> = listOf()

    override fun toString(): String {
        return "SizeChunk(dimensions=$dimensions)"
    }
}
