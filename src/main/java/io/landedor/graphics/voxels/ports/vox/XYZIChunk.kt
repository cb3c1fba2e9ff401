package io.landedor.graphics.voxels.ports.vox

import io.landedor.core.math.UByte4

/**
 * tag = XYZI
 * dataSize = 4 + voxelCount * 4
 *      8 bit : x   : 0-255  : x coordinate
 *      8 bit : y   : 0-255  : y coordinate
 *      8 bit : z   : 0-255  : z coordinate
 *      8 bit : c   : 0-255  : color index
 */
class XYZIChunk(@Suppress("ArrayInDataClass") val voxels: Array<UByte4>) : Chunk {
    override val children: List<Chunk> = listOf()

    override fun toString(): String {
        return "XYZIChunk(voxels=[${voxels.joinToString(", ")}])"
    }
}
