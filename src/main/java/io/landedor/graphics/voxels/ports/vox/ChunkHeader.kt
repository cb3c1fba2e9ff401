package io.landedor.graphics.voxels.ports.vox

import java.nio.ByteBuffer

/**
 * tag         : 1 x 4 ubyte : char id                         : 4 character bytes of the chunk id
 * dataSize    : 1 x Int32   : # bytes of chunk contents       : 4 byte integer  # bytes of the chunk contents
 *                             (RGBA are 4 bytes, size 256)    : this are the size of the contents
 *               { data }    : variables : chunk contents       : data bytes of the chunk contents
 * childrenSize: 1 x Int32   : # bytes of the children chunks  : 4 byte integer  # bytes of the children chunks
 *                             (which includes their children) : this are the size of the children chunks
 */
data class ChunkHeader(val tag: Int, val dataSize: Int, val childrenSize: Int)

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
    if (version < Vox.MIN_VERSION) {
        throw nonSupportedVersion(fileName, version)
    }
}
