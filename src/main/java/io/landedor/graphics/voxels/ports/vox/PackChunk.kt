/*
 * Holds the model count read from the four PACK data bytes, and has no children.
 */
package io.landedor.graphics.voxels.ports.vox

/**
 * tag = PACK
 * dataSize = 4
 */
class PackChunk(val models: Int) : Chunk {
    override val children: List<Chunk> = listOf()

    override fun toString(): String {
        return "PackChunk(models=$models)"
    }
}
