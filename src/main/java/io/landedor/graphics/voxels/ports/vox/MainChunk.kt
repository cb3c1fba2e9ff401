/*
 * Root chunk with no data; it holds only the parsed children.
 */
package io.landedor.graphics.voxels.ports.vox

/**
 * tag = MAIN
 * dataSize = 0
 */
class MainChunk(override val children: List<Chunk>) : Chunk {
    override fun toString(): String {
        return "MainChunk()"
    }
}
