/*
 * Holds a voxel brick and prints its positions mask as a text grid.
 */
package io.landedor.graphics.voxels

import io.landedor.codegen.GpuField
import io.landedor.codegen.GpuStruct

@GpuStruct
data class VoxelBrick(
    @GpuField var positions: Long,
    @GpuField var offset: Int,
    @GpuField(length = 64) var indices: List<Byte>
) {
    override fun toString(): String {
        // Highest bit first, the 64 digits form 4 lines of four 4-cell groups, so positions = 1
        // marks only the last cell.
        return positions.toULong().toString(2).padStart(64, '0')
            .chunked(4)
            .chunked(4)
            .joinToString("\n") { it.joinToString("  |  ") }
            .replace("0", "   ")
            .replace("1", "[#]")
    }
}
