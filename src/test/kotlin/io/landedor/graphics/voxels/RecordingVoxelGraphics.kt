/*
 * A VoxelGraphics that draws nothing and only keeps state for a test to read after a scene or
 * importer has handed data over. Loading or reloading replaces the kept model or palette. Adds
 * fill a map of instances and remove deletes from it. Unloads and the three set calls do nothing.
 */
package io.landedor.graphics.voxels

import io.landedor.graphics.voxels.components.CameraStruct
import io.landedor.graphics.voxels.components.RenderParametersStruct
import io.landedor.graphics.voxels.components.SkyboxStruct
import io.landedor.graphics.voxels.contents.VoxelMaterial
import io.landedor.graphics.voxels.structs.VoxelInstanceId
import io.landedor.graphics.voxels.structs.VoxelInstanceStruct
import io.landedor.graphics.voxels.structs.VoxelModelId
import io.landedor.graphics.voxels.structs.VoxelModelStruct
import io.landedor.graphics.voxels.structs.VoxelPaletteId

/**
 * Keeps what the scene hands the renderer: the last model and palette loaded, and the instances.
 */
class RecordingVoxelGraphics : VoxelGraphics {
    var model: VoxelModelStruct? = null
    var palette: List<VoxelMaterial> = listOf()
    val instances = mutableMapOf<VoxelInstanceId, VoxelInstanceStruct>()

    /**
     * The new id is the map size before insertion, so the first three adds get 0, 1 and 2.
     */
    override fun add(instance: VoxelInstanceStruct) = VoxelInstanceId(instances.size).also { instances[it] = instance }
    override fun remove(id: VoxelInstanceId) { instances.remove(id) }
    /**
     * Every model loads as id 0, and only the last one loaded is kept.
     */
    override fun load(model: VoxelModelStruct) = VoxelModelId(0).also { this.model = model }
    override fun reload(id: VoxelModelId, model: VoxelModelStruct) { this.model = model }
    /**
     * Unloading leaves model untouched, so a test can still read it afterwards.
     */
    override fun unload(model: VoxelModelStruct) {}
    /**
     * Palettes work like models: id 0 every time, and only the last list is kept.
     */
    override fun load(palette: List<VoxelMaterial>) = VoxelPaletteId(0).also { this.palette = palette }
    override fun reload(id: VoxelPaletteId, palette: List<VoxelMaterial>) { this.palette = palette }
    override fun unload(palette: List<VoxelMaterial>) {}
    override fun set(camera: CameraStruct) {}
    override fun set(skybox: SkyboxStruct) {}
    override fun set(renderParameters: RenderParametersStruct) {}
}
