package io.landedor.graphics.renderer

import dev.romainguy.kotlin.math.Float4

import java.nio.ByteBuffer

// Packs the four 8-bit color channels into the bits of a single float
internal fun Float4.toFloat(): Float =
    ByteBuffer.wrap(
        byteArrayOf(
            ((x * UByte.MAX_VALUE.toInt()).toInt().toByte()),
            ((y * UByte.MAX_VALUE.toInt()).toInt().toByte()),
            ((z * UByte.MAX_VALUE.toInt()).toInt().toByte()),
            ((w * UByte.MAX_VALUE.toInt()).toInt().toByte())
        )
    ).float
