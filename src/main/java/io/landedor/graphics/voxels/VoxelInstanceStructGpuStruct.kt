/*
 * Writes a VoxelInstanceStruct at the buffer's current position: two 4×4 float matrices, each on a
 * 16-byte boundary, then three ints.
 */
package io.landedor.graphics.voxels

import io.landedor.graphics.utils.alignTo
import io.landedor.graphics.voxels.structs.VoxelInstanceStruct
import java.nio.ByteBuffer

/**
 * Two 64-byte matrices plus three 4-byte ints make 140 bytes, padded up to the next 16-byte
 * multiple, 144.
 */
const val VOXEL_INSTANCE_STRUCT_SIZE = 144

const val VOXEL_INSTANCE_STRUCT_ALIGNMENT = 16

fun ByteBuffer.putVoxelInstanceStruct(
    structure: VoxelInstanceStruct
) {
    // Aligning
    alignTo(VOXEL_INSTANCE_STRUCT_ALIGNMENT)

    for (i in 0 until 4) for (j in 0 until 4) putFloat(structure.modelToWorld[i, j])

    // Aligning
    alignTo(VOXEL_INSTANCE_STRUCT_ALIGNMENT)

    for (i in 0 until 4) for (j in 0 until 4) putFloat(structure.worldToModel[i, j])

    // Aligning
    alignTo(Int.SIZE_BYTES)

    putInt(structure.modelIntId)

    // Aligning
    alignTo(Int.SIZE_BYTES)

    putInt(structure.materialIntId)

    // Aligning
    alignTo(Int.SIZE_BYTES)

    putInt(structure.paletteOffset)
}
