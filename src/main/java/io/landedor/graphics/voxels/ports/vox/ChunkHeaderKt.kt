@file:JvmName("ChunkHeaderKt")

package io.landedor.graphics.voxels.ports.vox

import java.nio.ByteBuffer

// Header
// char id               : 4 ubyte                       : 4 ubyte bytes to identify vox files : "VOX "
// int version           : 1 int32 : current verion      : 4 byte integer showing the version     : 150
fun ByteBuffer.readHeader(fileName: String) {
    val startTag = this.getInt()
    if (startTag != Vox.VOX) {
        throw invalidVoxFile(
                fileName,
                "file starts with \"VOX \"(${Vox.VOX}) tag",
                "file starts with ${startTag} tag")
    }

    val version = this.getInt()
    if (version < 150) {
        throw nonSupportedVersion(fileName, version)
    }
}
