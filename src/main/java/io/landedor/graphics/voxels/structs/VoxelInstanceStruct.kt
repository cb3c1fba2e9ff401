package io.landedor.graphics.voxels.structs

import dev.romainguy.kotlin.math.Mat4
import dev.romainguy.kotlin.math.inverse

/**
 * One placed model. The renderer keeps the struct it is given, so changes made to it show on the
 * next frame once update has derived the fields the GPU reads.
 */
class VoxelInstanceStruct(
    var model: VoxelModelId = VoxelModelId.default,
    var palette: VoxelPaletteId = VoxelPaletteId.default,
    var modelToWorld: Mat4 = Mat4.identity(),
    var paletteOffset: Int = 0,
) {
    var worldToModel: Mat4 = Mat4.identity()
        private set
    var modelIntId: Int = 0
        private set
    var materialIntId: Int = 0
        private set

    init {
        update()
    }

    fun update() {
        worldToModel = inverse(modelToWorld)
        modelIntId = model.value
        materialIntId = palette.value
    }

    companion object {
        fun create() = VoxelInstanceStruct()
    }
}
