package io.landedor.graphics.utils

import java.nio.ByteBuffer

// Rounds the position up to the next multiple of alignment, which must be a power of two.
fun ByteBuffer.alignTo(alignment: Int) {
    val padding = alignment - 1
    // With alignment 16, position 5 becomes 16; 32 stays 32.
    position((position() + padding) and padding.inv())
}
