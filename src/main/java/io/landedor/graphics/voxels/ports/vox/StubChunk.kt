/*
 * Keeps the tag text and parsed children, but none of the skipped data.
 */
package io.landedor.graphics.voxels.ports.vox

class StubChunk(private val tag: String, override val children: List<Chunk>) : Chunk {
    override fun toString(): String {
        return "StubChunk(tag=$tag)"
    }
}
