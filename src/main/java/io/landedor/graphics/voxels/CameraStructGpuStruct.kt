/*
 * Serializes a CameraStruct into a ByteBuffer for the GPU, starting on a 16-byte boundary.
 */
package io.landedor.graphics.voxels

import io.landedor.graphics.utils.alignTo
import io.landedor.graphics.voxels.components.CameraStruct
import java.nio.ByteBuffer

const val CAMERA_STRUCT_SIZE = 4 * 4 * 4 + 2 * 4 + 2 * 4

const val CAMERA_STRUCT_ALIGNMENT = 16

fun ByteBuffer.putCameraStruct(structure: CameraStruct) {
    alignTo(CAMERA_STRUCT_ALIGNMENT)

    // Outer index x, inner y: writes 16 floats (64 bytes) in the order [x, y] indexing gives.
    repeat(4) { x ->
        repeat(4) { y ->
            putFloat(structure.inverseProjectionView[x, y])
        }
    }

    alignTo(4)
    putFloat(structure.near)

    alignTo(4)
    putFloat(structure.far)
}
