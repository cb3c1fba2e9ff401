package io.landedor.graphics.memory

import java.nio.ByteBuffer

/**
 * Aligns a [ByteBuffer] to a specified alignment.
 */
fun ByteBuffer.alignTo(alignment: Int) {
    // Alignment must be a power of two, e.g. position 13, alignment 8 gives 16.
    val mask = alignment - 1
    position((position() + mask) and mask.inv())
}
