package io.landedor.graphics.voxels

import io.landedor.graphics.utils.alignTo
import io.landedor.graphics.voxels.components.RenderParametersStruct
import java.nio.ByteBuffer

/**
 * The alignment requirement of the `RenderParametersStruct` data structure.
 */
public const val RENDER_PARAMETERS_STRUCT_ALIGNMENT: Int = 4

/**
 * The size requirement of the `RenderParametersStruct` data structure.
 */
public const val RENDER_PARAMETERS_STRUCT_SIZE: Int = 24

/**
 * This function helps you to write a `RenderParametersStruct` to a [ByteBuffer].
 *
 * Please carefully manage the position count of this buffer, as [RENDER_PARAMETERS_STRUCT_SIZE]
 * only described the *minimal* size for the struct, this buffer may have bigger size requirements (for example
 * you writing a struct array).
 *
 * @receiver [ByteBuffer]
 * @param structure The struct data to write.
 */
public fun ByteBuffer.putRenderParametersStruct(structure: RenderParametersStruct) {
    // With 4-byte alignment, this first call moves the start to a multiple of 4. Each later call
    // is a no-op, because every field before it is 4 bytes.
    this.alignTo(RENDER_PARAMETERS_STRUCT_ALIGNMENT)
    // Six 4-byte fields at offsets 0, 4, 8, 12, 16 and 20 give 24 bytes, which matches
    // RENDER_PARAMETERS_STRUCT_SIZE. Keep this order in step with the shader-side struct.
    putInt(structure.minSamples)
    this.alignTo(RENDER_PARAMETERS_STRUCT_ALIGNMENT)
    putInt(structure.maxSamples)
    this.alignTo(RENDER_PARAMETERS_STRUCT_ALIGNMENT)
    putFloat(structure.goalDeviation)
    this.alignTo(RENDER_PARAMETERS_STRUCT_ALIGNMENT)
    putInt(structure.bounces)
    this.alignTo(RENDER_PARAMETERS_STRUCT_ALIGNMENT)
    putFloat(structure.antiAliasing)
    this.alignTo(RENDER_PARAMETERS_STRUCT_ALIGNMENT)
    putFloat(structure.randomSeed)
}
