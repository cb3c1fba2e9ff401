package io.landedor.graphics.voxels

/**
 * Both fields are var, so equals and hashCode change when either is mutated.
 */
data class VoxelModel(
    var firstBrick: Int,
    var modelSize: Int
)
