/*
 * Writes a VoxelMaterial as three color floats, then emissive and roughness, starting on a 16-byte
 * boundary.
 */
package io.landedor.graphics.voxels

import io.landedor.graphics.utils.alignTo
import io.landedor.graphics.voxels.contents.VoxelMaterial
import java.nio.ByteBuffer

/**
 * Five 4-byte floats take 20 bytes, padded to the next 16-byte multiple, 32.
 */
const val VOXEL_MATERIAL_SIZE = 32

const val VOXEL_MATERIAL_ALIGNMENT = 4 * 4

fun ByteBuffer.putVoxelMaterial(
    structure: VoxelMaterial
) {
    // Aligning
    alignTo(VOXEL_MATERIAL_ALIGNMENT)

    for (i in 0 until 3) putFloat(structure.color[i])

    // Aligning
    alignTo(Float.SIZE_BYTES)

    putFloat(structure.emissive)

    // Aligning
    alignTo(Float.SIZE_BYTES)

    putFloat(structure.roughness)
}
