/*
 * Writes a VoxelModel into a ByteBuffer as two 4-byte-aligned ints, firstBrick then modelSize,
 * filling its 8-byte GPU struct.
 */
package io.landedor.graphics

import java.nio.ByteBuffer
import io.landedor.graphics.utils.alignTo
import io.landedor.graphics.voxels.VoxelModel

const val VOXEL_MODEL_ALIGNMENT = 4

const val VOXEL_MODEL_SIZE = 8

fun ByteBuffer.putVoxelModel(structure: VoxelModel) {
    alignTo(4)
    
    putInt(structure.firstBrick)
    
    alignTo(4)
    
    putInt(structure.modelSize)
}
