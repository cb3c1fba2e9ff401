/*
 * Copies byte arrays into native buffers (MemoryStack frames, memAlloc heap memory, or a view at a
 * raw address) ready for reading, and copies a buffer's full capacity back into an array.
 */
package io.landedor.graphics.importers

import java.nio.ByteBuffer

import org.lwjgl.system.MemoryStack
import org.lwjgl.system.MemoryUtil

internal fun toByteBuffer(stack: MemoryStack, bytes: ByteArray): ByteBuffer {
    val buffer = stack.malloc(bytes.size)
    return putInByteBuffer(buffer, bytes)
}

internal fun toByteBuffer(bytes: ByteArray): ByteBuffer {
    val buffer = MemoryUtil.memAlloc(bytes.size)
    return putInByteBuffer(buffer, bytes)
}

internal fun ByteArray.toByteBufferAt(address: Long): ByteBuffer {
    val buffer = MemoryUtil.memByteBuffer(address, size)
    return putInByteBuffer(buffer, this)
}

internal fun ByteBuffer.toByteArray(): ByteArray {
    // Uses capacity and absolute gets, so position and limit are ignored and left untouched.
    val bytes = ByteArray(capacity())
    for (i in bytes.indices) {
        bytes[i] = this[i]
    }
    return bytes
}

private fun putInByteBuffer(buffer: ByteBuffer, bytes: ByteArray): ByteBuffer {
    buffer.put(bytes)
    // Flipping sets limit to the bytes written and position to zero, so readers see exactly the
    // copied data.
    buffer.flip()
    return buffer
}
