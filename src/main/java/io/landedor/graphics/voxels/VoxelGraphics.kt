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
 * Instances, models and palettes each get their own kind of id; load returns the id that reload then
 * targets. unload takes the value itself, not the id.
 */
interface VoxelGraphics {
    /**
     * Adds an instance and returns its assigned id
     */
    fun add(instance: VoxelInstanceStruct): VoxelInstanceId

    /**
     * Removes an instance
     */
    fun remove(id: VoxelInstanceId)

    /**
     * Add a model and return its assigned id
     */
    fun load(model: VoxelModelStruct): VoxelModelId

    /**
     * Modifies a model at a given id
     */
    fun reload(id: VoxelModelId, model: VoxelModelStruct)

    /**
     * Removes a model
     */
    fun unload(model: VoxelModelStruct)

    /**
     * Add a palette and return its assigned id
     */
    fun load(palette: List<VoxelMaterial>): VoxelPaletteId

    /**
     * Modifies a palette at a given id
     */
    fun reload(id: VoxelPaletteId, palette: List<VoxelMaterial>)

    /**
     * Removes a palette
     */
    fun unload(palette: List<VoxelMaterial>)

    /**
     * Sets the camera.
     */
    fun set(camera: CameraStruct)

    fun set(skybox: SkyboxStruct)

    fun set(renderParameters: RenderParametersStruct)
}
