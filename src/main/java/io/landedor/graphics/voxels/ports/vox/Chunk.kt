package io.landedor.graphics.voxels.ports.vox

interface Chunk {
    val children: List<Chunk>
}
