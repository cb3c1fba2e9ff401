/*
 * Parses a tree of chunks from a little-endian ByteBuffer that is positioned at a chunk header.
 * readChunk reads the 12-byte header and picks a per-tag reader, which checks the data size and
 * consumes that chunk's data bytes. readChildrenChunks then calls readChunk repeatedly until the
 * children byte span is used up, so nesting is handled by recursion. The buffer position is the
 * only shared state, so each reader must leave it exactly at the end of its own data. A size
 * mismatch throws the exception built by invalidVoxFile.
 */
package io.landedor.graphics.voxels.ports.vox

import io.landedor.core.math.Int3
import io.landedor.core.math.UByte4

import java.nio.ByteBuffer

interface Chunk {
    val children: List<Chunk>
}

/**
 * The header read here advances the position by 12 bytes, so each reader starts at the first data
 * byte.
 */
fun readChunk(buffer: ByteBuffer, filePath: String): Chunk {
    val header = readChunkHeader(buffer)

    return when (header.tag) {
        Vox.MAIN -> readMainChunk(buffer, filePath, header)
        Vox.PACK -> readPackChunk(buffer, filePath, header)
        Vox.SIZE -> readSizeChunk(buffer, filePath, header)
        Vox.XYZI -> readXYZIChunk(buffer, filePath, header)
        Vox.RGBA -> readRGBAChunk(buffer, filePath, header)
        // MATL is read like an unknown tag: its data is skipped and its children are still parsed.
        Vox.MATL -> readStubChunk(buffer, filePath, header)
        else -> readStubChunk(buffer, filePath, header)
    }
}

private fun readMainChunk(buffer: ByteBuffer, filePath: String, header: ChunkHeader): MainChunk {
    // All of MAIN's content lives in its children, so any data bytes mean the layout is not what
    // is expected.
    if (header.dataSize != 0) {
        throw invalidVoxFile(
                filePath,
                "MAIN chunk data size should be 0.",
                "MAIN chunk data size is ${header.dataSize}."
        )
    }

    return MainChunk(readChildrenChunks(buffer, filePath, header.childrenSize))
}

private fun readPackChunk(buffer: ByteBuffer, filePath: String, header: ChunkHeader): PackChunk {
    if (header.dataSize != 4) {
        throw invalidVoxFile(
                filePath,
                "PACK chunk data size should be 4.",
                "PACK chunk data size is ${header.dataSize}."
        )
    }

    // Byte order comes from the buffer, which loadVox sets to little-endian.
    return PackChunk(buffer.getInt())
}

private fun readSizeChunk(buffer: ByteBuffer, filePath: String, header: ChunkHeader): SizeChunk {
    if (header.dataSize != 12) {
        throw invalidVoxFile(
                filePath,
                "SIZE chunk data size should be 12.",
                "SIZE chunk data size is ${header.dataSize}."
        )
    }

    // The three ints are read in order, becoming the x, y and z components of Int3.
    return SizeChunk(Int3(buffer.getInt(), buffer.getInt(), buffer.getInt()))
}

private fun readXYZIChunk(buffer: ByteBuffer, filePath: String, header: ChunkHeader): XYZIChunk {
    val voxelCount = buffer.getInt()
    // This check runs before the array is allocated, so a huge or negative count cannot allocate
    // more voxels than the remaining bytes allow; with 40 bytes left, the limit is 10.
    if (voxelCount < 0 || voxelCount > buffer.remaining() / 4) {
        throw invalidVoxFile(
                filePath,
                "XYZI chunk voxel count should be between 0 and ${buffer.remaining() / 4}.",
                "XYZI chunk voxel count is $voxelCount."
        )
    }
    // For example, 3 voxels give 4 + 3 * 4 = 16 bytes.
    val expectedDataSize = 4 + voxelCount * 4   // each voxel use 4bytes => voxelCount + 4bytes numIndices
    if (header.dataSize != expectedDataSize) {
        throw invalidVoxFile(
                filePath,
                "XYZI chunk data size should be $expectedDataSize for $voxelCount voxels.",
                "XYZI chunk data size is ${header.dataSize}."
        )
    }

    // Voxels
    val voxels = Array(voxelCount) { _ -> UByte4(buffer.getUByte(), buffer.getUByte(), buffer.getUByte(), buffer.getUByte()) }

    return XYZIChunk(voxels)
}

private fun readRGBAChunk(buffer: ByteBuffer, filePath: String, header: ChunkHeader): RGBAChunk {
    // 256 palette entries of 4 bytes each.
    val expectedDataSize = 1024
    if (header.dataSize != expectedDataSize) {
        throw invalidVoxFile(
                filePath,
                "RGBA chunk data size should be $expectedDataSize.",
                "RGBA chunk data size is ${header.dataSize}."
        )
    }

    // This reader never parses children, so a nonzero children size is rejected.
    if (header.childrenSize != 0) {
        throw invalidVoxFile(
                filePath,
                "RGBA children size should be 0.",
                "RGBA children size is ${header.childrenSize}."
        )
    }

    // The RGBA palette always has 256 entries.
    val colors = Array(256) { _ -> UByte4(buffer.getUByte(), buffer.getUByte(), buffer.getUByte(), buffer.getUByte()) }

    return RGBAChunk(colors)
}

private fun readStubChunk(buffer: ByteBuffer, filePath: String, header: ChunkHeader): StubChunk {
    val tag = header.tag.toStringTag()
    // ByteBuffer.position throws IllegalArgumentException if the new position is past the limit.
    buffer.skip(header.dataSize)

    return StubChunk(tag, readChildrenChunks(buffer, filePath, header.childrenSize))
}

private fun readChildrenChunks(buffer: ByteBuffer, filePath: String, size: Int): List<Chunk> {
    // The end offset is fixed before reading; a size of 0 returns an empty list.
    val lastChunkPosition = buffer.position() + size
    val chunks = mutableListOf<Chunk>()
    while (buffer.position() < lastChunkPosition) {
        chunks.add(readChunk(buffer, filePath))
    }
    return chunks
}

/**
 * Reverses asChunkTag by taking the lowest byte first, so asChunkTag("MAIN").toStringTag() gives
 * "MAIN".
 */
fun Int.toStringTag(): String {
    return (0..3)
            .map { (this.shr(8 * it)).and(0xFF) }
            .map { it.toChar() }
            .joinToString("")
}

/**
 * Reinterprets the signed byte, so -1 becomes 255.
 */
private fun ByteBuffer.getUByte(): UByte = get().toUByte()

/**
 * Reads the tag, the data size and the children size, in that order.
 */
internal fun readChunkHeader(buffer: ByteBuffer) = ChunkHeader(buffer.getInt(), buffer.getInt(), buffer.getInt())

private fun ByteBuffer.skip(toSkip: Int) {
    position(position() + toSkip)
}
