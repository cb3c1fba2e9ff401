package io.landedor.graphics.voxels.components

import dev.romainguy.kotlin.math.Mat4

/**
 * CameraStruct is used to store camera data like the inverse projection-view matrix and the near and far values.
 */
class CameraStruct {

    /**
     * Starts as identity; near and far stay zero until set.
     */
    var inverseProjectionView = Mat4.identity()
    var near: Float = 0f
    var far: Float = 0f

    companion object {
        fun create() = CameraStruct()
    }

}
