/*
 * Wraps an existing Content, delegating its members to it, and adds a voxel struct and palette
 * that are pushed to the VoxelGraphics service. load loads the palette, then registers the struct
 * and keeps the returned id; reload refreshes the palette and resubmits the struct under that id.
 */
package io.landedor.graphics.voxels.contents

import io.landedor.core.contents.Content
import io.landedor.core.contents.service
import io.landedor.graphics.voxels.VoxelGraphics
import io.landedor.graphics.voxels.structs.VoxelModelId
import io.landedor.graphics.voxels.structs.VoxelModelStruct
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
class VoxelModel(
    private val content: Content,
    private val struct: VoxelModelStruct,
    val palette: VoxelPalette,
) : Content by content {
    @Transient
    val graphics = service<VoxelGraphics>()

    /**
     * Holds VoxelModelId.default until load stores the id returned by graphics; reload passes that
     * id back, so load must run first.
     */
    @Transient
    var modelId = VoxelModelId.default

    override fun load() {
        palette.load()
        modelId = graphics.load(struct)
    }

    override fun reload() {
        palette.reload()
        // Passes the stored id so graphics can match this struct to the model that load
        // registered.
        graphics.reload(modelId, struct)
    }

    override fun unload() {

    }
}

/**
 * The receiver becomes the delegate for every Content member of the new model.
 */
fun Content.voxelModel(model: VoxelModelStruct, palette: VoxelPalette): VoxelModel {
    return VoxelModel(this, model, palette)
}
