package io.landedor.graphics.voxels.structs

import io.landedor.core.math.UByte3
import io.landedor.core.math.UByte4
import kotlinx.serialization.Serializable

/**
 * A model of [size] voxels per axis. Each voxel holds its coordinate in x, y and z and its palette
 * index in w.
 */
@Serializable
class VoxelModelStruct(
    val size: UByte3,
    val voxels: Array<UByte4>,
)
