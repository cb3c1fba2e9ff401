package io.landedor.graphics.voxels

import io.landedor.graphics.utils.alignTo
import io.landedor.graphics.voxels.components.SkyboxStruct
import java.nio.ByteBuffer

/**
 * The alignment requirement of the `SkyboxStruct` data structure.
 */
public const val SKYBOX_STRUCT_ALIGNMENT: Int = 16

/**
 * The size requirement of the `SkyboxStruct` data structure.
 */
public const val SKYBOX_STRUCT_SIZE: Int = 96

/**
 * This function helps you to write a `SkyboxStruct` to a [ByteBuffer].
 *
 * Please carefully manage the position count of this buffer, as [SKYBOX_STRUCT_SIZE]
 * only described the *minimal* size for the struct, this buffer may have bigger size requirements (for example
 * you writing a struct array).
 *
 * @receiver [ByteBuffer]
 * @param structure The struct data to write.
 */
public fun ByteBuffer.putSkyboxStruct(structure: SkyboxStruct) {
    // Each three-float color or direction starts on a 16-byte boundary. Counted from the struct
    // start: topColor 0..12, bottomColor 16..28, skyEmission 28, sunlightColor 32..44,
    // sunlightEmission 44, sunlightSharpness 48, sunlightDirection 64..76, ambientColor 80..92,
    // ambientEmission 92, for 96 bytes in total.
    this.alignTo(SKYBOX_STRUCT_ALIGNMENT)
    for (i in 0 until 3) {
        putFloat(structure.topColor[i])
    }
    this.alignTo(SKYBOX_STRUCT_ALIGNMENT)
    for (i in 0 until 3) {
        putFloat(structure.bottomColor[i])
    }
    // A scalar only needs 4-byte alignment, so it fills the last 4 bytes after the preceding three
    // floats instead of starting a new 16-byte slot.
    this.alignTo(4)
    putFloat(structure.skyEmission)
    this.alignTo(SKYBOX_STRUCT_ALIGNMENT)
    for (i in 0 until 3) {
        putFloat(structure.sunlightColor[i])
    }
    this.alignTo(4)
    putFloat(structure.sunlightEmission)
    this.alignTo(4)
    putFloat(structure.sunlightSharpness)
    this.alignTo(SKYBOX_STRUCT_ALIGNMENT)
    for (i in 0 until 3) {
        putFloat(structure.sunlightDirection[i])
    }
    this.alignTo(SKYBOX_STRUCT_ALIGNMENT)
    for (i in 0 until 3) {
        putFloat(structure.ambientColor[i])
    }
    this.alignTo(4)
    putFloat(structure.ambientEmission)
}
