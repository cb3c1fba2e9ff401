/*
 * Serializes a VoxelBrick into a ByteBuffer in GPU struct layout: aligned long positions, int
 * offset, 64 index bytes.
 */
package io.landedor.graphics

import java.nio.ByteBuffer
import io.landedor.graphics.utils.alignTo
import io.landedor.graphics.voxels.VoxelBrick

const val VOXEL_BRICK_ALIGNMENT = 8

/**
 * 8 + 4 + 64 = 76 bytes written, padded to a multiple of 8.
 */
const val VOXEL_BRICK_SIZE = 80

fun ByteBuffer.putVoxelBrick(structure: VoxelBrick) {
    alignTo(8)
    
    putLong(structure.positions)
    
    alignTo(4)
    
    putInt(structure.offset)
    
    for (n in 0 ..< 64)
       put(structure.indices[n])
}
