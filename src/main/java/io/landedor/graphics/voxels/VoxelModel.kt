/*
 * Holds two GPU ints: a model's firstBrick and modelSize.
 */
package io.landedor.graphics.voxels

import io.landedor.codegen.GpuField
import io.landedor.codegen.GpuStruct

@GpuStruct
data class VoxelModel(
    @GpuField var firstBrick: Int,
    @GpuField var modelSize: Int
)
