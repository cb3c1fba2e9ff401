package io.landedor.graphics.voxels.structs

/**
 * Ids are handed out from 0; a negative id, as [invalid], names no instance.
 */
@JvmInline
value class VoxelInstanceId(val value: Int) {
    val isValid: Boolean
        get() = value >= 0

    companion object {
        val invalid = VoxelInstanceId(-1)
    }
}
