/*
 * Serializable voxel surface settings: an RGB color defaulting to mid-grey, an emissive amount and
 * a roughness.
 */
package io.landedor.graphics.voxels.contents

import dev.romainguy.kotlin.math.Float3
import kotlinx.serialization.Serializable

@Serializable
data class VoxelMaterial(
    var color: Float3 = Float3(0.5f, 0.5f, 0.5f),
    var emissive: Float = 0.0f,
    var roughness: Float = 0.5f,
) {
}
