/*
 * Holds a serializable list of voxel materials and hands it to the VoxelGraphics service, which
 * returns the palette id that reload later passes back with the materials; other Content members
 * are delegated to the wrapped content.
 */
package io.landedor.graphics.voxels.contents

import io.landedor.core.contents.Content
import io.landedor.core.contents.service
import io.landedor.core.contents.LandedorCreatable
import io.landedor.graphics.voxels.VoxelGraphics
import io.landedor.graphics.voxels.VoxelPalettes
import io.landedor.graphics.voxels.structs.VoxelPaletteId
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
@LandedorCreatable
class VoxelPalette (
    private val content: Content,
) : Content by content {

    /**
     * Filled with VoxelPalettes.MATERIAL_COUNT default materials and serialized, unlike the
     * transient graphics and paletteId below.
     */
    val materials: MutableList<VoxelMaterial> = MutableList(VoxelPalettes.MATERIAL_COUNT) { VoxelMaterial() }

    @Transient
    val graphics: VoxelGraphics = service()

    @Transient
    var paletteId: VoxelPaletteId = VoxelPaletteId.default

    override fun load() {
        // Each call overwrites the stored id with the one graphics returns.
        paletteId = graphics.load(materials)
    }

    /**
     * Passes the id stored by load; until load runs, it is still VoxelPaletteId.default.
     */
    override fun reload() {
        graphics.reload(paletteId, materials)
    }

    override fun unload() {
    }
}
