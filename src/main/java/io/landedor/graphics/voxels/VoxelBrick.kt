package io.landedor.graphics.voxels

data class VoxelBrick(
    var positions: Long,
    var offset: Int,
    var indices: MutableList<Byte>
) {
    override fun toString(): String {
        // Shows the 64 bits most significant first as 4 rows of four 4-bit groups; toULong keeps a
        // set top bit from printing a minus sign.
        return positions.toULong().toString(2).padStart(64, '0')
            .chunked(4)
            .chunked(4)
            .joinToString("\n") { it.joinToString("  |  ") }
            .replace("0", "   ")
            .replace("1", "[#]")
    }
}
