package io.landedor.graphics.voxels

import io.landedor.core.math.UByte3
import io.landedor.core.math.UByte4

/**
 * Groups voxels into 4x4x4 bricks keyed by xyz / 4, with each voxel's position made brick-local by
 * xyz % 4 and its w value kept. For example, (9,2,5) lands in brick (2,0,1) at local (1,2,1).
 */
internal fun bricksFrom(voxels: List<UByte4>): Map<UByte3, VoxelBrick> = voxels
    .groupBy { it.xyz / 4u }
    .map { (key, group) -> key to group.map { UByte4(it.xyz % 4u, it.w) } }
    .associate { (offset, brickVoxels) -> offset to createVoxelBrick(offset, brickVoxels) }

private fun createVoxelBrick(offset: UByte3, voxels: List<UByte4>): VoxelBrick = VoxelBrick(
    encodePositions(voxels),
    offset.voxelCoordinateToInt(),
    encodeIndices(voxels)
)

// One bit per occupied cell of the 4x4x4 brick.
private fun encodePositions(voxels: List<UByte4>): ULong {
    // A repeated position sets the same bit, so duplicates count once here.
    return voxels.fold(0u) { encoded, voxel ->
        encoded or brickIndexToBrickMask(voxel.xyz)
    }
}

// Material value of each of the 64 brick cells, 0 where empty.
private fun encodeIndices(voxels: List<UByte4>): List<UByte> {
    val result = Array(64) { 0u.toUByte() }
    // For a repeated position, the last voxel's w wins. A w of 0 looks like an empty cell here,
    // but its occupancy bit is still set.
    voxels.forEach { result[it.xyz.brickCoordinateToBrickIndex()] = it.w }
    return result.toList()
}

// Packs x, y and z into the low three bytes.
internal fun UByte3.voxelCoordinateToInt(): Int {
    var result = 0
    // Infix and and shl bind left to right, so this is (x and 0xFF) shl 0.
    result = result or (x.toInt() and 0xFF shl 0)
    result = result or (y.toInt() and 0xFF shl 8)
    result = result or (z.toInt() and 0xFF shl 16)
    return result
}

private fun Int.intToVoxelCoordinate(): UByte3 {
    val x = (this shr 0) and 0xFF
    val y = (this shr 8) and 0xFF
    val z = (this shr 16) and 0xFF
    return UByte3(x.toUByte(), y.toUByte(), z.toUByte())
}

// Packs a coordinate inside a brick (0..3 per axis) into two bits per axis.
private fun UByte3.brickCoordinateToBrickIndex(): Int {
    var result = 0
    result = result or (x.toInt() and 0xFF shl 0)
    // Each axis must be 0..3, or its bits spill into the next axis. Local (1,2,1) gives 1 + 2*4 +
    // 1*16 = 25.
    result = result or (y.toInt() and 0xFF shl 2)
    result = result or (z.toInt() and 0xFF shl 4)
    return result
}

private fun Int.brickIndexToBrickCoordinate(): UByte3 {
    val x = (this shr 0) and 0x3
    val y = (this shr 2) and 0x3
    val z = (this shr 4) and 0x3
    return UByte3(x.toUByte(), y.toUByte(), z.toUByte())
}

private fun brickIndexToBrickMask(voxel: UByte3): ULong {
    val index = voxel.brickCoordinateToBrickIndex()
    // The index is always 0..63 for valid local coordinates, so the bit fits in the ULong.
    return 1uL shl index
}
