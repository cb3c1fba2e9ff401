/*
 * Defines the chunk tag constants and loadVox. loadVox wraps the file bytes, validates the file
 * header and then parses one root chunk tree.
 */
package io.landedor.graphics.voxels.ports.vox

import io.landedor.core.filesystem.File

import java.nio.ByteBuffer
import java.nio.ByteOrder

class Vox {
    companion object {
        /**
         * The first character goes in the lowest byte, so a little-endian getInt of the four tag
         * bytes equals this constant.
         */
        val VOX = asChunkTag("VOX ")
        val MAIN = asChunkTag("MAIN")
        val PACK = asChunkTag("PACK")
        val SIZE = asChunkTag("SIZE")
        val XYZI = asChunkTag("XYZI")
        val RGBA = asChunkTag("RGBA")
        val MATL = asChunkTag("MATL")

        const val CONTENT_DESCRIPTION = "Voxel Model (vox)"
        const val MIN_VERSION = 150
    }
}

fun loadVox(file: File, filePath: String): Chunk {
    val buffer = ByteBuffer.wrap(file.readBytes())
    // The order must be set before the first getInt, or every header and size would be read
    // byte-reversed.
    buffer.order(ByteOrder.LITTLE_ENDIAN)

    buffer.readHeader(filePath)

    return readChunk(buffer, filePath)
}

internal fun asChunkTag(s: String): Int {
    // For "VOX ", 'V' fills bits 0-7 and the space fills bits 24-31.
    return (0..3)
            .map { (s[it].toInt() and 0x0ff) shl 8 * it }
            .reduce { acc, v -> acc or v }
}
