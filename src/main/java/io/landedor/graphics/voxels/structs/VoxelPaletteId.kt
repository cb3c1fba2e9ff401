package io.landedor.graphics.voxels.structs

/**
 * Ids are handed out from 0, so the default, id 0, is the first palette loaded: the renderer's
 * default scene loads it before any content.
 */
@JvmInline
value class VoxelPaletteId(val value: Int) {
    companion object {
        val default = VoxelPaletteId(0)
    }
}
