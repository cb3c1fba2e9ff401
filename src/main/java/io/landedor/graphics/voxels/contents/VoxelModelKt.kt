@file:JvmName("VoxelModelKt")

package io.landedor.graphics.voxels.contents

import io.landedor.core.contents.Content
import io.landedor.graphics.voxels.structs.VoxelModelStruct

/**
 * The returned model delegates to this content, except load, reload and unload.
 */
fun Content.voxelModel(model: VoxelModelStruct, palette: VoxelPalette): VoxelModel {
    return VoxelModel(this, model, palette)
}
