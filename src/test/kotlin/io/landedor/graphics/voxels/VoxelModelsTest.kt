/*
 * Checks how voxels are grouped into 4x4x4 bricks and how a brick is written to a byte buffer. It
 * covers brick keys, occupancy bits, the packed brick offset and the per-cell palette index, then
 * their little-endian layout after putVoxelBrick.
 */
package io.landedor.graphics.voxels

import io.landedor.core.math.UByte3
import io.landedor.core.math.UByte4
import io.landedor.graphics.VOXEL_BRICK_SIZE
import io.landedor.graphics.putVoxelBrick
import org.junit.jupiter.api.Test
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.test.assertEquals

class VoxelModelsTest {

    @Test
    fun `voxels are packed into 4x4x4 bricks as the intersection shader reads them`() {
        // Each value is x, y, z and palette index. (9, 2, 5) lies in brick (2, 0, 1) at local (1,
        // 2, 1) with index 7, while (1, 1, 1) and (0, 0, 0) share brick (0, 0, 0).
        val bricks = bricksFrom(listOf(UByte4(9u, 2u, 5u, 7u), UByte4(1u, 1u, 1u, 3u), UByte4(0u, 0u, 0u, 4u)))

        assertEquals(setOf(UByte3(2u, 0u, 1u), UByte3(0u, 0u, 0u)), bricks.keys)
        val far = bricks.getValue(UByte3(2u, 0u, 1u))
        // Local (1, 2, 1) is cell 1 + 2 * 4 + 1 * 16 = 25; brick (2, 0, 1) packs to 2 + (1 shl 16).
        assertEquals(1L shl 25, far.positions)
        assertEquals(2 + (1 shl 16), far.offset)
        assertEquals(7.toByte(), far.indices[25])
        val near = bricks.getValue(UByte3(0u, 0u, 0u))
        // Local (1, 1, 1) is cell 1 + 4 + 16 = 21, and (0, 0, 0) is cell 0.
        assertEquals((1L shl 21) or 1L, near.positions)

        val buffer = ByteBuffer.allocate(VOXEL_BRICK_SIZE).order(ByteOrder.LITTLE_ENDIAN)
        buffer.putVoxelBrick(far)
        // The positions take bytes 0 to 7 and the offset int sits at 8, followed by 16 uints from
        // byte 12, ending at 12 + 64 = 76.
        assertEquals(76, buffer.position())
        // The buffer is little-endian, so the low int of positions holds bit 25.
        assertEquals(1 shl 25, buffer.getInt(0))
        assertEquals(2 + (1 shl 16), buffer.getInt(8))
        // Cell 25 is byte 1 of the seventh of the shader's 16 uints.
        assertEquals(7 shl 8, buffer.getInt(12 + 6 * 4))
    }
}
